/*
 * Supplies rows of blocked users to a list view, recycling row views through a ViewHolder kept in
 * each row's tag. Each bind fills the photo, name, pref, age and sex. The city is shown only while
 * the app-wide mySelf.cityDisplay setting is on. Taps on the deny icon and the release text go to
 * the hosting context. Both clickable views carry the row position as their tag, which is how the
 * click handler finds the matching Block in myList.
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
import xyz.melranor.app.pparo.model.entity.Block
import xyz.melranor.app.pparo.ui.activity.BlockActivity
import xyz.melranor.app.pparo.ui.view.CircleImageView

class BlockAdapter(context: Context, val myList: ArrayList<Block>) : BaseAdapter() {

    private val myContext: Context = context
    private val myInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view = if (convertView == null) {
            val rowView = myInflater.inflate(R.layout.row_block, parent, false)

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
            // The setting is read on every bind, so a change shows up the next time rows are
            // drawn.
            holder.tvCity.visibility = if (myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
            holder.tvCity.text = item.city

            // The context must be a BlockActivity, and it must also be a View.OnClickListener for
            // the release text. Any other context throws ClassCastException here.
            holder.ivDeny.setOnClickListener(myContext as BlockActivity)
            holder.ivDeny.tag = position
            holder.tvRelease.setOnClickListener(myContext as View.OnClickListener)
            holder.tvRelease.tag = position
        }

        return view
    }

    override fun getCount(): Int {
        return myList.size
    }

    override fun getItem(position: Int): Any {
        // Indexing the ArrayList throws for a position outside 0 until getCount().
        return myList[position]
    }

    /**
     * Ids are plain positions, so they change whenever the list is reordered or shortened.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder (view: View) {
        var civPhoto = view.findViewById<CircleImageView>(R.id.civPhotoBlock)
        var tvName = view.findViewById<TextView>(R.id.tvNameBlock)
        var tvPref = view.findViewById<TextView>(R.id.tvPrefBlock)
        var tvCity = view.findViewById<TextView>(R.id.tvCityBlock)
        var tvAge = view.findViewById<TextView>(R.id.tvAgeBlock)
        var tvSex = view.findViewById<TextView>(R.id.tvSexBlock)
        var ivDeny = view.findViewById<ImageView>(R.id.ivDenyBlock)
        var tvRelease = view.findViewById<TextView>(R.id.tvReleaseBlock)
    }
}
