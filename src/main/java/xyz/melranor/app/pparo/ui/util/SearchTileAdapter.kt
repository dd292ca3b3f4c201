/*
 * Fills a grid of searched users as tiles showing a squared photo, pref with optional city, age
 * and sex. Cells are recycled through a ViewHolder kept in the view tag. The city part follows the
 * current user's cityDisplay setting, which is read on every bind.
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
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.SearchUser

class SearchTileAdapter(private val myContext:Context, val myList:ArrayList<SearchUser>):BaseAdapter(){
    private val myInflater = LayoutInflater.from(myContext)

    override fun getItem(position: Int) = myList[position]

    override fun getCount() = myList.size

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?):View {
        val (holder, view) = if (convertView == null) {
            myInflater.inflate(R.layout.row_search_tile, parent, false)
                .let { ViewHolder(it).apply { it.tag = this } to it }
        } else {
            (convertView.tag as ViewHolder) to convertView
        }

        myList.getOrNull(position)?.run{
            // When cityDisplay is on, city is joined straight onto pref with no separator, so pref
            // "A" and city "B" give "AB". When it is off, only pref remains.
            val pref = "${ pref }${if(myContext.myApp.mySelf.cityDisplay) city else "" }"
            val age = "${ age }歳"

            holder.apply {
                // The photo is passed through myApp.squareBitmap on each bind before it is shown.
                ivPhoto.setImageBitmap(myContext.myApp.squareBitmap(photo))
                tvPref.text = pref
                tvAge.text = age
                tvSex.text = sex.text
            }
        }

        return view
    }

    private class ViewHolder(view:View){
        val ivPhoto:ImageView = view.findViewById(R.id.ivPhotoSchTile)
        val tvPref:TextView = view.findViewById(R.id.tvPrefSchTile)
        val tvAge:TextView = view.findViewById(R.id.tvAgeSchTile)
        val tvSex:TextView = view.findViewById(R.id.tvSexSchTile)
    }
}
