/*
 * Supplies rows of bookmarked users to a list view, using the same ViewHolder recycling and field
 * binding as the block list. Here, though, clicks go to a fragment instead of the context. The
 * context is used only to inflate rows and to read the mySelf.cityDisplay setting. Taps on the
 * star icon and the release text go to myListener, and each view carries the row position in its
 * tag so the handler can find the Bookmark in myList.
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
import xyz.melranor.app.pparo.model.entity.Bookmark
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.fragment.BookmarkFragment
import xyz.melranor.app.pparo.ui.view.CircleImageView

class BookmarkAdapter(context: Context, listener: FragmentBase, val myList: ArrayList<Bookmark>) : BaseAdapter() {

    private val myContext: Context = context
    private val myListener: FragmentBase = listener
    private val myInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view = if (convertView == null) {
            val rowView = myInflater.inflate(R.layout.row_bookmark, parent, false)

            holder = ViewHolder(rowView)
            rowView.tag = holder

            rowView
        }
        else {
            holder = convertView.tag as ViewHolder
            convertView
        }

        // A position outside the list leaves the recycled view with its previous content.
        myList.getOrNull(position)?.also { item ->
            val strAge = "${item.age}歳"
            holder.civPhoto.setImageBitmap(item.photo)
            holder.tvName.text = item.name
            holder.tvPref.text = item.pref
            holder.tvAge.text = strAge
            holder.tvSex.text = item.sex.text
            holder.tvCity.visibility = if (myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
            holder.tvCity.text = item.city

            // The star listener requires myListener to be a BookmarkFragment at runtime. Any other
            // FragmentBase subclass throws ClassCastException on the first bind.
            holder.ivStar.setOnClickListener(myListener as BookmarkFragment)
            holder.ivStar.tag = position
            // Passing the FragmentBase directly compiles only because it is a
            // View.OnClickListener, so every fragment handed in receives the release clicks.
            holder.tvRelease.setOnClickListener(myListener)
            holder.tvRelease.tag = position
        }

        return view
    }

    override fun getCount(): Int {
        return myList.size
    }

    override fun getItem(position: Int): Any {
        return myList[position]
    }

    /**
     * Ids are plain positions, so they change whenever the list is reordered or shortened.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    private class ViewHolder (view: View) {
        var civPhoto = view.findViewById<CircleImageView>(R.id.civPhotoBkmk)
        var tvName = view.findViewById<TextView>(R.id.tvNameBkmk)
        var tvPref = view.findViewById<TextView>(R.id.tvPrefBkmk)
        var tvCity = view.findViewById<TextView>(R.id.tvCityBkmk)
        var tvAge = view.findViewById<TextView>(R.id.tvAgeBkmk)
        var tvSex = view.findViewById<TextView>(R.id.tvSexBkmk)
        var ivStar = view.findViewById<ImageView>(R.id.ivStartBkmk)
        var tvRelease = view.findViewById<TextView>(R.id.tvReleaseBkmk)
    }
}
