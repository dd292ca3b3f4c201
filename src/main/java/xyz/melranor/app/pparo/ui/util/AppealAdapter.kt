/*
 * Feeds a list of Appeal rows, each showing a label and a spinner of that Appeal's items, and
 * writes the user's spinner choice back into the Appeal. getView binds the row, makes this adapter
 * the spinner's selection listener, tags the spinner with the row position and clears its
 * focusable flag. onItemSelected uses that flag to skip the first callback after binding, and uses
 * the tag to find which Appeal to update. myList is the caller's own ArrayList, so changes to
 * selected are visible to whoever passed it in.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.Appeal

class AppealAdapter(
    context: Context,
    private val spinnerResId: Int,
    private val dropDownResId: Int,
    val myList: ArrayList<Appeal>
) : BaseAdapter(), AdapterView.OnItemSelectedListener {

    private val myContext: Context = context
    /**
     * Row views are recycled, and the ViewHolder stored in each row's tag avoids repeated
     * findViewById lookups.
     */
    private val myInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val holder: ViewHolder
        val view = if (convertView == null) {
            val rowView = myInflater.inflate(R.layout.row_appeal, parent, false)

            holder = ViewHolder(rowView)
            rowView.tag = holder

            rowView
        }
        else {
            holder = convertView.tag as ViewHolder
            convertView
        }

        // A position outside the list leaves the recycled view showing its previous content.
        myList.getOrNull(position)?.also { item ->
            holder.tvLabel.text = item.label
            holder.spItems.adapter = SelectAdapter(myContext, spinnerResId, item.items).also { adapter ->
                adapter.setDropDownViewResource(dropDownResId)
            }
            // This restores the Appeal's stored choice. Any selection callback that binding causes
            // arrives while focusable is false, so it is ignored.
            holder.spItems.setSelection(item.getSelectedItemPosition())
            holder.spItems.onItemSelectedListener = this
            holder.spItems.isFocusable = false
            holder.spItems.tag = position
        }

        return view
    }

    override fun getCount(): Int {
        return myList.size
    }

    override fun getItem(position: Int): Any {
        return myList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        parent?.also { spinner ->
            if (!spinner.isFocusable) {
                spinner.isFocusable = true
                return
            }

            val intPos = spinner.tag as Int
            // For example, if the spinner is tagged 2 and option 1 is picked, myList[2].selected
            // becomes myList[2].items[1].value.
            myList.getOrNull(intPos)?.also { appeal -> appeal.selected = appeal.items[position].value }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}


    private class ViewHolder (view: View) {
        var tvLabel = view.findViewById<TextView>(R.id.tvLabelApel)
        var spItems = view.findViewById<Spinner>(R.id.spItemApel)
    }
}
