/*
 * Backs spinners with a list of Option, drawing each entry's label in both the closed view and the
 * dropdown, with blank options tinted in the hint color. It also finds entries by their value.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R

class SelectAdapter(context:Context,  resource:Int, list:ArrayList<Option>):ArrayAdapter<Option>(context, resource, list){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast requires the layout resource's root view to be a TextView.
        return (super.getView(position, convertView, parent) as TextView).apply {
            getItem(position)?.let {
                text = it.label
                // value -1 marks the "not selected" entry
                setTextColor(ContextCompat.getColor(context, if (it.value == Constants.OPTION_BLANK) R.color.text_hint else R.color.text_general))
            }
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (super.getDropDownView(position, convertView, parent) as TextView).apply {
            getItem(position)?.let {
                text = it.label
                setTextColor(ContextCompat.getColor(context, if (it.value == Constants.OPTION_BLANK) R.color.text_hint else R.color.text_general))
            }
        }
    }

    /**
     * Scans linearly and returns the first index whose value matches, or -1 if none does. With
     * values [0, 10, 20], 20 gives 2 and 5 gives -1.
     */
    fun getPosition(value:Int): Int = run {
        (0 until count).forEach {
            if (this.getItem(it)?.value == value) return@run it
        }
        return -1
    }
}
