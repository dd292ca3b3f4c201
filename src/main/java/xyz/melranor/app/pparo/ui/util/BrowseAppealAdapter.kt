/*
 * Shows label/value pairs as list rows. Each row is inflated once, and a holder that caches its
 * two text views is kept in the view's tag, so recycled rows are filled without looking the views
 * up again. Every row is disabled, so the list acts only as a display.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import xyz.melranor.app.pparo.R

/**
 * ユーザアピール欄の表示行
 *
 * @param[context] 親コンテキスト
 * @param[list] アピールの (アピール名, アピール内容) のペアリスト
 */
class BrowseAppealAdapter(
    context: Context,
    list: ArrayList<Pair<String, String>>
) : BaseAdapter() {
    private val myContext = context
    private val myInflater = LayoutInflater.from(context)
    /**
     * This is the same list object the caller passed in, not a copy, and getCount and getView read
     * it on every call.
     */
    val myList = list

    private class ViewHolder(view: View) {
        var tvLabel: TextView = view.findViewById(R.id.tvAplLabelBwPf)
        val tvValue: TextView = view.findViewById(R.id.tvAplValueBwPf)
    }

    override fun getCount() = myList.size

    override fun getItem(position: Int): Any = myList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // 再利用ビューがなければ新規に作成してホルダを紐付ける
        val (holder, rowView) = if (convertView == null) {
            val view = myInflater.inflate(R.layout.row_browse_appeal, parent, false)
            val newHolder = ViewHolder(view)
            // The holder is stored in the tag because the else branch casts it back when this view
            // is reused.
            view.tag = newHolder
            newHolder to view
        } else {
            (convertView.tag as ViewHolder) to convertView
        }

        // A position outside the list leaves the row's earlier text in place instead of throwing.
        myList.getOrNull(position)?.let {
            holder.tvLabel.text = it.first
            holder.tvValue.text = it.second
        }

        return rowView
    }

    /**
     * Returning false for every position stops rows from being selected or clicked.
     */
    override fun isEnabled(position: Int) = false

}
