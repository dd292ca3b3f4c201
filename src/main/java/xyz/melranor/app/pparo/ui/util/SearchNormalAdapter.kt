/*
 * Fills a list of searched users, one row each with photo, name, pref, city, age, sex and comment.
 * Rows are recycled through a ViewHolder kept in the view tag. Whether the city shows comes from
 * the current user's cityDisplay setting, read again on every bind, so a change appears once rows
 * are rebound.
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
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.ui.view.CircleImageView

class SearchNormalAdapter(private val myContext:Context, val myList:ArrayList<SearchUser>):BaseAdapter(){
    private val myInflater = LayoutInflater.from(myContext)

    override fun getItem(position: Int) = myList[position]

    override fun getCount() = myList.size

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (holder, view) = if (convertView == null) {
            myInflater.inflate(R.layout.row_search_normal, parent, false)
                .let { ViewHolder(it).apply { it.tag = this } to it }
        } else {
            (convertView.tag as ViewHolder) to convertView
        }

        myList.getOrNull(position)?.run {
            // Appends the age suffix, so 25 becomes "25歳". This local shadows the entity's age for
            // the rest of the block.
            val age = "${age}歳"

            holder.apply {
                civPhoto.setImageBitmap(photo)
                tvName.text = name
                tvPref.text = pref
                tvAge.text = age
                tvSex.text = sex.text
                tvComment.text = comment
                // The city text is still set below while the view is hidden, so the row always
                // carries the current city if the setting later turns it visible.
                tvCity.visibility = if(myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
                tvCity.text = city
            }
        }

        return view
    }

    private class ViewHolder(view:View){
        val civPhoto:CircleImageView = view.findViewById(R.id.civPhotoSchNml)
        val tvName:TextView = view.findViewById(R.id.tvNameSchNml)
        val tvPref:TextView = view.findViewById(R.id.tvPrefSchNml)
        val tvCity:TextView = view.findViewById(R.id.tvCitySchNml)
        val tvAge:TextView = view.findViewById(R.id.tvAgeSchNml)
        val tvSex:TextView = view.findViewById(R.id.tvSexSchNml)
        val tvComment:TextView = view.findViewById(R.id.tvCommentSchNml)
    }
}
