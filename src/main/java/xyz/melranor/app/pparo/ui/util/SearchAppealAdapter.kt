/*
 * Shows one row per Appeal, pairing its label with a Spinner of its options, and writes the user's
 * choice back into that Appeal's selected field. Each bind gives the spinner a fresh
 * SelectAdapter, tags it with its row index and turns its focus off. That way the selection set
 * while binding is not stored as a choice.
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

class SearchAppealAdapter(private val myContext:Context, private val spinnerResId:Int,
                          private val dropDownResId:Int, val myList:ArrayList<Appeal>
):BaseAdapter(),AdapterView.OnItemSelectedListener {
    private val myInflater = LayoutInflater.from(myContext)

    override fun getItem(position: Int) = myList[position]

    override fun getCount() = myList.size

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row keeps its holder in its tag, so recycled rows skip the findViewById lookups.
        val (holder, view) = if(convertView == null){
            myInflater.inflate(R.layout.row_search_appeal, parent, false)
                .let { ViewHolder(it).apply { it.tag = this } to it }
        }else{
            (convertView.tag as ViewHolder) to convertView
        }

        myList.getOrNull(position)?.run appeal@{
            holder.tvLabel.text = label
            holder.spItems.run{
                adapter = SelectAdapter(myContext, spinnerResId, items).apply { setDropDownViewResource(dropDownResId) }
                setSelection(this@appeal.getSelectedItemPosition())
                onItemSelectedListener = this@SearchAppealAdapter
                // the first selection event after binding only re-enables focus
                isFocusable = false
                tag = position
            }
        }

        return view
    }

    /**
     * parent is a bound spinner, and its tag gives the row. For example, picking option 2 in the
     * spinner tagged 3 sets myList[3].selected to items[2].value. While focus is off, the event
     * only turns focus back on.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        parent?.run{
            if(!isFocusable){
                isFocusable = true
            }else{
                val adapterPosition = tag as Int

                myList.getOrNull(adapterPosition)?.apply {
                    selected = items[position].value
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private class ViewHolder(view:View){
        var tvLabel:TextView = view.findViewById(R.id.tvAplLabelSchDtl)
        var spItems:Spinner = view.findViewById(R.id.spAplItemSchDtl)
    }
}
