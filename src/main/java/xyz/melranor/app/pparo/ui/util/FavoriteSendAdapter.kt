/*
 * Shows FavoriteSend entries as list rows. Each row is inflated once, and a holder of its views is
 * kept in the tag for reuse. Binding fills the photo, name, pref, city, age and sex, shows the
 * city only when the app's own user allows it, and picks the relation icon from isBoth. Every view
 * field is set on each bind, so a recycled row keeps nothing from its earlier entry.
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
import xyz.melranor.app.pparo.model.entity.FavoriteSend
import xyz.melranor.app.pparo.ui.view.CircleImageView

class FavoriteSendAdapter(
    context: Context,
    list: ArrayList<FavoriteSend>
) : BaseAdapter() {
    private val myContext = context
    private val myInflater = LayoutInflater.from(context)
    /**
     * This is the caller's list object, not a copy, and it is read again on each getCount and
     * getView call.
     */
    val myList = list

    private class ViewHolder(view: View) {
        var civPhoto: CircleImageView = view.findViewById(R.id.civPhotoFvSd)
        var tvName: TextView = view.findViewById(R.id.tvNameFvSd)
        var tvPref: TextView = view.findViewById(R.id.tvPrefFvSd)
        var tvCity: TextView = view.findViewById(R.id.tvCityFvSd)
        var tvAge: TextView = view.findViewById(R.id.tvAgeFvSd)
        var tvSex: TextView = view.findViewById(R.id.tvSexFvSd)
        var ivRelation: ImageView = view.findViewById(R.id.ivRelationFvSd)
    }

    override fun getCount() = myList.size

    override fun getItem(position: Int): Any = myList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // 再利用ビューがなければ新規に作成してホルダを紐付ける
        val (holder, rowView) = if (convertView == null) {
            val view = myInflater.inflate(R.layout.row_favorite_send, parent, false)
            val newHolder = ViewHolder(view)
            // The tag carries the holder so the else branch can cast it back when this view is
            // recycled.
            view.tag = newHolder
            newHolder to view
        } else {
            (convertView.tag as ViewHolder) to convertView
        }

        // ユーザ情報を表示する
        myList.getOrNull(position)?.let {
            // The age gets the 歳 suffix, so an age of 25 is shown as "25歳".
            val age = "${it.age}歳"
            holder.civPhoto.setImageBitmap(it.photo)
            holder.tvName.text = it.name
            holder.tvPref.text = it.pref
            holder.tvAge.text = age
            holder.tvSex.text = it.sex.text
            // Visibility comes from mySelf.cityDisplay through myContext.myApp and is set for
            // every row, so a recycled row never keeps an outdated visibility.
            holder.tvCity.visibility =
                if (myContext.myApp.mySelf.cityDisplay) View.VISIBLE else View.GONE
            holder.tvCity.text = it.city
            // The icon is chosen on every bind: ic_kininaru_send_both when isBoth is true,
            // otherwise ic_kininaru_send_either.
            holder.ivRelation.setImageResource(
                if (it.isBoth) R.drawable.ic_kininaru_send_both
                else R.drawable.ic_kininaru_send_either
            )
        }

        return rowView
    }
}
