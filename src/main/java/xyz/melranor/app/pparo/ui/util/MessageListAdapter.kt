/*
 * Binds the conversation list, one row per Chat, showing the photo, name, pref, city, age, sex,
 * comment and unread count. Rows are recycled through a ViewHolder stored in the view's tag. The
 * list is held by reference, so changes the caller makes appear on redraw.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.Chat
import xyz.melranor.app.pparo.ui.view.CircleImageView

class MessageListAdapter(context: Context, list: ArrayList<Chat>): BaseAdapter() {

    private val myContext: Context = context
    private val myInflater: LayoutInflater = LayoutInflater.from(context)

    val myList: ArrayList<Chat> = list

    override fun getCount(): Int {
        return myList.size
    }

    override fun getItem(position: Int): Any {
        return myList[position]
    }

    /**
     * Ids are positions, so they change whenever chats are added, removed or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view must come from this adapter, because its tag is cast straight to this
        // ViewHolder.
        return (convertView?.let { Pair(it.tag as ViewHolder, it) } ?: myInflater.inflate(R.layout.row_message_list, parent, false).let { Pair(ViewHolder(it).also { holder -> it.tag = holder }, it) }).let { (holder, view) ->
            myList.getOrNull(position)?.let { chat ->
                "${chat.age}歳".let { age ->
                    holder.civPhoto.setImageBitmap(chat.photo)
                    holder.tvName.text = chat.name
                    holder.tvPref.text = chat.pref
                    holder.tvAge.text = age
                    holder.tvSex.text = chat.sex.text
                    holder.tvComment.text = chat.comment
                    // City visibility follows the current user's cityDisplay setting, read again
                    // on every bind, so a change to it shows once the rows are redrawn.
                    holder.tvCity.visibility = if (myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
                    holder.tvCity.text = chat.city
                    // A count of 3 shows "3". Zero or less empties the badge and makes it
                    // INVISIBLE, which unlike GONE keeps its space in the row.
                    if (chat.unread > 0) {
                        holder.tvUnread.text = chat.unread.toString()
                        holder.tvUnread.visibility = View.VISIBLE
                    }
                    else {
                        holder.tvUnread.text = ""
                        holder.tvUnread.visibility = View.INVISIBLE
                    }
                }
            }
            // Returned even when position has no chat, in which case the row keeps its old
            // content.
            view
        }
    }

    private class ViewHolder(view: View) {
        val civPhoto: CircleImageView = view.findViewById(R.id.civPhotoMsgList)
        val tvName: TextView = view.findViewById(R.id.tvNameMsgList)
        val tvPref: TextView = view.findViewById(R.id.tvPrefMsgList)
        val tvCity: TextView = view.findViewById(R.id.tvCityMsgList)
        val tvAge: TextView = view.findViewById(R.id.tvAgeMsgList)
        val tvSex: TextView = view.findViewById(R.id.tvSexMsgList)
        val tvComment: TextView = view.findViewById(R.id.tvCommentMsgList)
        val tvUnread: TextView = view.findViewById(R.id.tvUnreadMsgList)
    }
}
