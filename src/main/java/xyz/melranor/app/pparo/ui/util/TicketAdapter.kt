/*
 * Shows a list of Ticket entries as rows, inflating one row_ticket layout per row. getView reuses
 * a recycled row when given one, reading its ViewHolder back from the view tag, or else inflates a
 * row and stores a new holder in the tag. It then fills the icon and three texts from the ticket
 * at that position.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.LoginBonusType
import xyz.melranor.app.pparo.model.entity.Ticket

class TicketAdapter(context: Context, val myList: ArrayList<Ticket>) : BaseAdapter() {

    /**
     * Holds the four child views, looked up once per inflated row, so that reused rows skip
     * findViewById.
     */
    private class ViewHolder(view: View) {

        var ivKind: ImageView = view.findViewById(R.id.ivKindTicket)
        var tvName: TextView = view.findViewById(R.id.tvNameTicket)
        var tvRemain: TextView = view.findViewById(R.id.tvRemainTicket)
        var tvExpire: TextView = view.findViewById(R.id.tvExpireTicket)

    }

    private val myContext = context
    private val myInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItem(position: Int): Any {
        return myList[position]
    }

    /**
     * The id is the position, so it follows the slot and not the ticket if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return myList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val newView: View

        if (convertView == null) {
            newView = myInflater.inflate(R.layout.row_ticket, parent, false)
            holder = ViewHolder(newView)
            // The else branch casts this tag back, so any convertView passed in must carry a
            // ViewHolder tag.
            newView.tag = holder
        } else {
            newView = convertView
            holder = newView.tag as ViewHolder
        }

        // For an out-of-range position getOrNull gives null, and the row is returned with whatever
        // it last showed.
        val ticket: Ticket? = myList.getOrNull(position)
        ticket?.also {
            // Only the two free bonus kinds have icons; any other kind passes resource id 0.
            val source = when (it.kind) {
                LoginBonusType.SEND_FREE -> R.drawable.ic_item_free_chat
                LoginBonusType.FAVORITE_FREE -> R.drawable.ic_item_free_iine
                else -> 0
            }
            val name = it.kind.text + it.origin + "回分 無料"
            val remain = myContext.getString(R.string.txt_remain_ticket) + it.remain
            val expire = myContext.getString(R.string.txt_expire_ticket) + it.expire
            holder.ivKind.setImageResource(source)
            holder.tvName.text = name
            holder.tvRemain.text = remain
            holder.tvExpire.text = expire
        }

        return newView

    }

}
