/*
 * Binds a list of Footprint entries to list rows, inflating one row_footprint layout for each row.
 * getView reuses a recycled row when it is given one. The row's child views are looked up once and
 * kept in a ViewHolder stored in the row's tag, so findViewById runs only when a row is first
 * inflated. Each call then copies the entry's photo, text fields and elapsed-time text into that
 * holder. It also shows or hides the city field based on a setting read from the application
 * object on every bind.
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
import xyz.melranor.app.pparo.model.entity.Footprint
import xyz.melranor.app.pparo.ui.view.CircleImageView

class FootprintAdapter(private val myContext: Context, val myList: ArrayList<Footprint>) : BaseAdapter() {
    private val myInflater = LayoutInflater.from(myContext)

    override fun getItem(position: Int): Any = myList[position]
    /**
     * The id is just the position, so ids do not follow an entry if the list is reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = myList.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ViewHolder
        if (convertView == null) {
            view = myInflater.inflate(R.layout.row_footprint, parent,false)
            vh = ViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as ViewHolder
        }

        // getOrNull returns null for an out-of-range position instead of throwing, so that row
        // keeps whatever it last showed.
        val data = myList.getOrNull(position)
        if (data != null) {
            val ageText = data.age.toString() + "\u6b73"
            vh.civPhoto.setImageBitmap(data.photo)
            vh.tvName.text = data.name
            vh.tvPref.text = data.pref
            vh.tvAge.text = ageText
            vh.tvSex.text = data.sex.text
            vh.tvComment.text = data.comment
            vh.tvTime.text = data.past
            // Visibility is set on every bind because a recycled row keeps the visibility from its
            // previous use.
            vh.tvCity.visibility = if (myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
            vh.tvCity.text = data.city
        }
        return view
    }

    private class ViewHolder(view: View) {
        val civPhoto: CircleImageView = view.findViewById(R.id.civPhotoFtpt)
        val tvName: TextView = view.findViewById(R.id.tvNameFtpt)
        val tvPref: TextView = view.findViewById(R.id.tvPrefFtpt)
        val tvCity: TextView = view.findViewById(R.id.tvCityFtpt)
        val tvAge: TextView = view.findViewById(R.id.tvAgeFtpt)
        val tvSex: TextView = view.findViewById(R.id.tvSexFtpt)
        val tvComment: TextView = view.findViewById(R.id.tvCommentFtpt)
        val tvTime: TextView = view.findViewById(R.id.tvPastTimeFtpt)
    }
}
