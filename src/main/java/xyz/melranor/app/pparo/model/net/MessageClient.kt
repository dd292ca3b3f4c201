/*
 * Builds the request parameter lists for the message endpoints and turns their JSON replies into
 * app values. Every get...Params method starts its list with the signed-in user's id from
 * myApp.mySelf.id. It then adds a target user id or message id, plus any extra fields, under param
 * names declared here or inherited from ApiClientBase. parseMessage reads the conversation reply:
 * the partner's name and photo plus the message list. Each other parse method reads a single
 * field. Image data arrives as strings and becomes Bitmap values through myApp.base64ToBitmap.
 */
package xyz.melranor.app.pparo.model.net

import android.graphics.Bitmap
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.MessageKind
import xyz.melranor.app.pparo.model.entity.Message

class MessageClient(application: AppCommon) : ApiClientBase(application)
{
    val pathDefault = "/message"
    val pathDefaultExcludeImage = "/message/defaultExcludeImage"
    val pathLogImage = "/message/logImage"
    val pathBrowseImage = "/message/browseImage"
    val pathSend = "/message/send"
    val pathUnmask = "/message/unmask"
    /**
     * pathConsume points under /browseProfile, not /message, although it is kept with the message
     * paths.
     */
    val pathConsume = "/browseProfile/consume"

    /*** JSON KEY of DEFAULT API ***/
    private val jkTargetName = "target_name"
    private val jkTargetPhoto = "target_photo"
    private val jbkMsgList = "msg_list"
    /**
     * "msg_id" is read here as a reply key and is also sent as the request param pmMsgId below.
     */
    private val jkMsgId = "msg_id"
    private val jkMsgIsMine = "is_mine"
    private val jkMsgIsText = "is_text"
    private val jkMsgIsUnread = "is_unread"
    private val jkMsgIsBrowsable = "is_browsable"
    private val jkMsgIsDeleted = "is_deleted"
    private val jkMsgIsDelayLoad = "is_delay_load"
    private val jkMsgTime = "msg_time"
    private val jkMsgData = "msg_data"

    /*** PARAM of COMMON ***/
    private val pmMsgId = "msg_id"

    /*** PARAM of DEFAULT EXCLUDE IMAGE ***/
    private val pmLoadedImage = "msg_loaded_image"

    /*** JSON KEY of LOG IMAGE API ***/
    private val jkImageLog = "image_log"

    /*** JSON KEY of BROWSE IMAGE API ***/
    private val jkImageOrigin = "image_origin"

    /*** PARAM of SEND ***/
    private val pmMsgKind = "msg_kind"
    private val pmSendData = "send_data"

    fun getDefaultParams(target: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmTargetId, target))
    }

    /**
     * Sends the ids of images already loaded as one comma-joined string, so [5, 9, 12] becomes
     * "5,9,12". An empty list sends an empty string, so the key is always present.
     */
    fun getDefaultExcludeImageParams(target: Long, loaded: List<Long>): ApiParam
    {
        val loadedImagesText = if (loaded.isNotEmpty())
            loaded.joinToString(",")
        else
            ""

        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetId, target),
            Pair(this.pmLoadedImage, loadedImagesText)
        )
    }

    fun getLogImageParams(msgId: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmMsgId, msgId))
    }

    fun getBrowseImageParams(msgId: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmMsgId, msgId))
    }

    /**
     * kind goes out as kind.id rather than the enum itself, and data is passed on unchanged.
     */
    fun getSendParams(target: Long, kind: MessageKind, data: String): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetId, target),
            Pair(this.pmMsgKind, kind.id),
            Pair(this.pmSendData, data)
        )
    }

    fun getUnmaskParams(target: Long, msgId: Long): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetId, target),
            Pair(this.pmMsgId, msgId)
        )
    }

    fun getConsumeParams(target: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmTargetId, target))
    }

    /**
     * Returns (partner name, partner photo, messages). target_name and target_photo are required,
     * and org.json getString throws JSONException if either is absent. msg_list is optional, so a
     * reply without it yields an empty list.
     */
    fun parseMessage(json: JSONObject): Triple<String, Bitmap, ArrayList<Message>>
    {
        val targetName = json.getString(jkTargetName)
        val targetPhoto = json.getString(jkTargetPhoto)
        val targetBitmap = myApp.base64ToBitmap(targetPhoto)

        val messageList = arrayListOf<Message>()
        if (json.has(this.jbkMsgList))
        {
            val messageArray = json.getJSONArray(this.jbkMsgList)
            val messageCount = messageArray.length()
            // Messages keep the array's order. Each entry needs msg_id, all six boolean flags,
            // msg_time and msg_data, or the whole parse throws.
            for (i in 0 until messageCount)
            {
                val messageJson = messageArray.getJSONObject(i)

                val msgId = messageJson.getLong(this.jkMsgId)
                val isMine = messageJson.getBoolean(this.jkMsgIsMine)
                val isText = messageJson.getBoolean(this.jkMsgIsText)
                val isUnread = messageJson.getBoolean(this.jkMsgIsUnread)
                val isBrowsable = messageJson.getBoolean(this.jkMsgIsBrowsable)
                val isDeleted = messageJson.getBoolean(this.jkMsgIsDeleted)
                val isDelayLoad = messageJson.getBoolean(this.jkMsgIsDelayLoad)
                val msgTime = messageJson.getString(this.jkMsgTime)
                // Content is stored as Pair(text, image). A text message gives (msg_data, null)
                // and an image message gives (null, bitmap). An image message with blank msg_data
                // gives (null, null) without calling base64ToBitmap.
                val (msgText, msgImage) =
                    if (isText)
                    {
                        Pair(messageJson.getString(this.jkMsgData), null)
                    }
                    else
                    {
                        val imageData = messageJson.getString(this.jkMsgData)
                        Pair(
                            null, if (imageData.isNotBlank()) myApp.base64ToBitmap(imageData)
                            else null
                        )
                    }

                messageList.add(
                    Message(
                        msgId, isMine, isText, isUnread,
                        isBrowsable, isDeleted, isDelayLoad, msgTime, Pair(msgText, msgImage)
                    )
                )
            }
        }
        return Triple(targetName, targetBitmap, messageList)
    }

    /**
     * Reads the required image_log string and converts it to a Bitmap; a missing key throws
     * JSONException.
     */
    fun parseLogImage(json: JSONObject): Bitmap
    {
        val imageData = json.getString(this.jkImageLog)
        return myApp.base64ToBitmap(imageData)
    }

    /**
     * Works like parseLogImage but reads image_origin instead.
     */
    fun parseBrowseImage(json: JSONObject): Bitmap
    {
        val imageData = json.getString(this.jkImageOrigin)
        return myApp.base64ToBitmap(imageData)
    }

    /**
     * Returns (point short, ticket used) from two required booleans whose keys are inherited from
     * ApiClientBase.
     */
    fun parseSend(json: JSONObject): Pair<Boolean, Boolean>
    {
        val isPointShort = json.getBoolean(this.jkPointShort)
        val isUseTicket = json.getBoolean(this.jkUseTicket)
        return Pair(isPointShort, isUseTicket)
    }
}
