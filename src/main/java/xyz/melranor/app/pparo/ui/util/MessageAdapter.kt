/*
 * Binds a conversation's messages into list rows. Each row has two halves: one for messages the
 * user sent and one for messages from the other party, and only the matching half is shown.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag, hides and empties the
 * unused half, then fills in the text, time, read state or image. Images not yet fetched show a
 * spinner and ask the MessageLogListener to load them by message id. Loaded images are rounded
 * before display. Taps on images and on the avatar go to the hosting MessageActivity.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.Message
import xyz.melranor.app.pparo.ui.activity.MessageActivity
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.view.CircleImageView

/**
 * The context and listener arguments must both be MessageActivity instances, or the casts in
 * getView throw ClassCastException when a row is bound.
 */
class MessageAdapter(context: Context, photo: Bitmap?, listener: ActivityBase, list: ArrayList<Message>): BaseAdapter() {

    private val myContext: Context = context
    private val myInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Used only as the click target for the other party's avatar, where it is cast to
     * MessageActivity.
     */
    private val myListener: ActivityBase = listener

    /**
     * Holds the same list object the caller passed in, so the caller's later changes to it appear
     * once the list is redrawn.
     */
    val myList: ArrayList<Message> = list

    /**
     * Avatar shown beside every incoming message; a new value appears on rows bound after it is
     * set, and null leaves the avatar blank.
     */
    var profPhoto: Bitmap? = photo

    /**
     * Receives requests for pending images; while it is null, pending images just keep showing
     * their spinner.
     */
    var listener: MessageLogListener? = null

    override fun getCount(): Int {
        return myList.size
    }

    override fun getItem(position: Int): Any {
        return myList[position]
    }

    /**
     * Ids are positions, so they shift when messages are inserted or removed and do not stay tied
     * to one message.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view carries its ViewHolder in its tag, so any convertView must come from
        // this adapter. Otherwise the row layout is inflated against parent without attaching to
        // it, and a new holder is stored in its tag.
        return (convertView?.let { Pair(it.tag as ViewHolder, it) } ?: myInflater.inflate(R.layout.row_message, parent, false).let { Pair(ViewHolder(it).also { holder -> it.tag = holder }, it) }).let { (holder, view) ->
            myList.getOrNull(position)?.let { msg ->
                msg.data.let { (text, image) ->
                    if (msg.isMine) {
                        // Rows are recycled, so a view that last showed an incoming message must
                        // have that half emptied and hidden before the sent half is shown.
                        clearTargetSide(holder)
                        holder.mContainer.visibility = View.VISIBLE
                        // An unread message shows 未読 in the caution color; a read one shows 既読 in
                        // the secondary text color.
                        msg.isUnread.let { unread ->
                            (if (unread) (ResourcesCompat.getColor(myContext.resources, R.color.text_caution, null) to "未読")
                             else (ResourcesCompat.getColor(myContext.resources, R.color.text_sub_general, null) to "既読")).let { (color, readText) ->
                                       holder.mRead.let { read ->
                                           read.setTextColor(color)
                                           read.text = readText
                                       }
                            }
                        }
                        holder.mTime.text = msg.time
                        if (msg.isText) {
                            holder.mImage.visibility = View.GONE
                            holder.mLoading.visibility = View.GONE
                            holder.mText.visibility = View.VISIBLE
                            // Null text shows as an empty string.
                            holder.mText.text = text ?: ""
                        }
                        else {
                            holder.mText.visibility = View.GONE
                            if (msg.isDelayLoad) {
                                holder.mImage.visibility = View.GONE
                                holder.mLoading.visibility = View.VISIBLE
                                // This is called on every bind of this row while the image is
                                // pending, so redrawing or scrolling back to the row can request
                                // the same id again.
                                listener?.onDelayLoadImage(msg.id)
                            }
                            else {
                                holder.mLoading.visibility = View.GONE
                                // Null image data sets a null bitmap, which clears the view;
                                // otherwise the bitmap goes through the app's roundBitmap with 16f
                                // and the result is shown.
                                holder.mImage.visibility = View.VISIBLE
                                (image?.let { myContext.myApp.roundBitmap(it, 16f) }).let { roundImage ->
                                    holder.mImage.setImageBitmap(roundImage)
                                }
                            }
                            // Deleted or pending images get no tag and no click listener. Other
                            // images store their row position in the tag (the fifth row stores 4)
                            // and send taps to the MessageActivity context.
                            if (msg.isDeleted || msg.isDelayLoad) {
                                holder.mImage.tag = null
                                holder.mImage.setOnClickListener(null)
                            }
                            else {
                                holder.mImage.tag = position
                                holder.mImage.setOnClickListener(myContext as MessageActivity)
                            }
                        }
                    }
                    else {
                        // Mirrors the sent branch: the sent half is cleared first so that stale
                        // text, a read label or an image from a recycled row cannot show.
                        clearMineSide(holder)
                        holder.tContainer.visibility = View.VISIBLE
                        holder.tProfile.setImageBitmap(profPhoto)
                        // Avatar taps go to the activity given as listener, not to the context.
                        holder.tProfile.setOnClickListener(myListener as MessageActivity)
                        holder.tTime.text = msg.time
                        if (msg.isText) {
                            holder.tImage.visibility = View.GONE
                            holder.tLoading.visibility = View.GONE
                            holder.tText.visibility = View.VISIBLE
                            holder.tText.text = text ?: ""
                        }
                        else {
                            holder.tText.visibility = View.GONE
                            if (msg.isDelayLoad) {
                                holder.tImage.visibility = View.GONE
                                holder.tLoading.visibility = View.VISIBLE
                                // As on the sent side, each bind of a pending row repeats the
                                // request.
                                listener?.onDelayLoadImage(msg.id)
                            }
                            else {
                                holder.tLoading.visibility = View.GONE
                                holder.tImage.visibility = View.VISIBLE
                                (image?.let { myContext.myApp.roundBitmap(it, 16f) }).let { roundImage ->
                                    holder.tImage.setImageBitmap(roundImage)
                                }
                            }
                            if (msg.isDeleted || msg.isDelayLoad) {
                                holder.tImage.tag = null
                                holder.tImage.setOnClickListener(null)
                            }
                            else {
                                holder.tImage.tag = position
                                holder.tImage.setOnClickListener(myContext as MessageActivity)
                            }
                        }
                    }
                }
            }
            // The view is returned even when position has no message, and in that case it keeps
            // whatever it showed before.
            view
        }
    }

    /**
     * Resets and hides the sent half; the spinner is not touched here because the sent branch
     * always sets its visibility again.
     */
    private fun clearMineSide(viewHolder: ViewHolder) {
        viewHolder.mText.text = ""
        viewHolder.mRead.text = ""
        viewHolder.mTime.text = ""
        viewHolder.mImage.setImageDrawable(null)
        viewHolder.mContainer.visibility = View.GONE
    }

    /**
     * Resets and hides the incoming half, including the avatar, which the incoming branch sets
     * again from profPhoto.
     */
    private fun clearTargetSide(viewHolder: ViewHolder) {
        viewHolder.tText.text = ""
        viewHolder.tTime.text = ""
        viewHolder.tProfile.setImageDrawable(null)
        viewHolder.tImage.setImageDrawable(null)
        viewHolder.tContainer.visibility = View.GONE
    }

    /**
     * Looks up each child view once per inflated row; the m fields belong to the sent half and the
     * t fields to the incoming half.
     */
    private class ViewHolder(view: View) {
        // 自分用レイアウト
        val mContainer: ConstraintLayout = view.findViewById(R.id.clMineContainerMsg)
        val mText: TextView = view.findViewById(R.id.tvMineTextMsg)
        val mImage: ImageView = view.findViewById(R.id.ivMinePhotoMsg)
        val mLoading: ProgressBar = view.findViewById(R.id.pbMinePhotoLoading)
        val mRead: TextView = view.findViewById(R.id.tvMineReadMsg)
        val mTime: TextView = view.findViewById(R.id.tvMineTimeMsg)
        // 相手用レイアウト
        val tContainer: ConstraintLayout = view.findViewById(R.id.clTargetContainerMsg)
        val tProfile: CircleImageView = view.findViewById(R.id.civTargetMsg)
        val tText: TextView = view.findViewById(R.id.tvTargetTextMsg)
        val tImage: ImageView = view.findViewById(R.id.ivTargetPhotoMsg)
        val tLoading: ProgressBar = view.findViewById(R.id.pbTargetPhotoLoading)
        val tTime: TextView = view.findViewById(R.id.tvTargetTimeMsg)
    }
}
