/*
 * Builds the request parameters for the full and difference chat-partner list endpoints and turns
 * their JSON replies into Chat objects. parseChat and parseDifference read the same blocks through
 * shared helpers. Each partner entry goes through parseEachChat, the illegal and order blocks
 * through parseIdList, and the unread block through parseUnread. The difference reply only adds an
 * insertion position to each entry. An absent block yields an empty list or map rather than an
 * error.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.Chat

/**
 * チャット相手一覧に関するAPIクライアント
 */
class ChatClient(application: AppCommon) : ApiClientBase(application) {

    /** パス：チャット相手一覧取得 */
    val pathDefault = "/chat"
    /** パス：チャット相手一覧取得（差分） */
    val pathDiff    = "$pathDefault/difference"

    /** JSONブロックキー：チャット相手リスト */
    private val jbkChatList = "chat_list"
    /** JSONブロックキー：違反リスト */
    private val jbkIllegalList = "illegal_list"
    /** JSONブロックキー：並び順リスト */
    private val jbkOrderList = "order_list"
    /** JSONブロックキー：未読数リスト */
    private val jbkUnreadList = "unread_list"
    /** JSONキー：相手のユーザーID */
    private val jkChatTarget = "chat_target"
    /** JSONキー：相手の画像 */
    private val jkChatPhoto = "chat_photo"
    /** JSONキー：相手の名前 */
    private val jkChatName = "chat_name"
    /** JSONキー：相手の都道府県 */
    private val jkChatPref = "chat_pref"
    /** JSONキー：相手の市区町村 */
    private val jkChatCity = "chat_city"
    /** JSONキー：相手の年齢 */
    private val jkChatAge = "chat_age"
    /** JSONキー：相手の性別 */
    private val jkChatSex = "chat_sex"
    /** JSONキー：最後のメッセージ */
    private val jkChatComment = "chat_comment"
    /** JSONキー：未読数 */
    private val jkChatUnread = "chat_unread"
    /** JSONキー：お知らせアカウントか否か */
    private val jkChatIsInfo = "chat_is_info"

    /**
     * チャット相手一覧を取得
     * @param already すでにリスト追加している相手のユーザーID
     * @return パラメータリスト
     */
    fun getDefaultParams(already: List<Long>): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmAlready to (if (already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * チャット相手一覧（差分）を取得
     * @param already すでにリスト追加している相手のユーザーID
     * @return パラメータリスト
     */
    fun getDifferenceParams(already: List<Long>): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmAlready to (if (already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * チャット相手一覧を解析
     * @return チャット相手、（違反リスト、並び順リスト）、未読数（相手ID→件数）
     */
    fun parseChat(json: JSONObject): Triple<List<Chat>, Pair<List<Long>, List<Long>>, Map<Long, Int>> {
        // チャット相手を作成
        val dataList = arrayListOf<Chat>()

        // チャット相手リストの特定
        if (json.has(this.jbkChatList)) {
            // getJSONArray throws JSONException if the key holds something other than an array;
            // the has check above only covers the key being absent.
            val chatsJson = json.getJSONArray(this.jbkChatList)

            // 件数取得してループ
            val listNum = chatsJson.length()
            // With zero entries the range 0..-1 is empty, so the loop body never runs.
            for (i in 0..listNum - 1) {
                // チャット相手追加
                dataList.add(this.parseEachChat(chatsJson.getJSONObject(i)))
            }
        }

        // The illegal list comes first in the pair and the order list second.
        return Triple(dataList, this.parseIdList(json, this.jbkIllegalList) to this.parseIdList(json, this.jbkOrderList), this.parseUnread(json))
    }

    /**
     * チャット相手一覧（差分）を解析
     * @return （挿入位置、チャット相手）、（違反リスト、並び順リスト）、未読数（相手ID→件数）
     */
    fun parseDifference(json: JSONObject): Triple<List<Pair<Int, Chat>>, Pair<List<Long>, List<Long>>, Map<Long, Int>> {
        // チャット相手を作成
        val dataList = arrayListOf<Pair<Int, Chat>>()

        // チャット相手リストの特定
        if (json.has(this.jbkChatList)) {
            val chatsJson = json.getJSONArray(this.jbkChatList)

            // 件数取得してループ
            val listNum = chatsJson.length()
            for (i in 0..listNum - 1) {
                // Each difference entry holds its insertion position under jkPosition beside the
                // partner fields, so one object feeds both halves of the pair. For example, an
                // entry with position 0 for partner 4 becomes (0, Chat for 4).
                val dataJson = chatsJson.getJSONObject(i)
                // チャット相手追加
                dataList.add(dataJson.getInt(this.jkPosition) to this.parseEachChat(dataJson))
            }
        }

        return Triple(dataList, this.parseIdList(json, this.jbkIllegalList) to this.parseIdList(json, this.jbkOrderList), this.parseUnread(json))
    }

    /** チャット相手1件を解析 */
    private fun parseEachChat(dataJson: JSONObject): Chat {
        // Every field is read with a throwing getter, so one missing or mistyped key aborts the
        // whole parse with JSONException instead of yielding a partial Chat. The sex id is mapped
        // through UserSex.fromId.
        return Chat(
            dataJson.getLong(this.jkChatTarget),
            dataJson.getString(this.jkChatName),
            myApp.base64ToBitmap(dataJson.getString(this.jkChatPhoto)),
            dataJson.getString(this.jkChatPref),
            dataJson.getString(this.jkChatCity),
            dataJson.getInt(this.jkChatAge),
            UserSex.fromId(dataJson.getInt(this.jkChatSex)),
            dataJson.getString(this.jkChatComment),
            dataJson.getInt(this.jkChatUnread),
            dataJson.getBoolean(this.jkChatIsInfo)
        )
    }

    /** IDリスト（違反リスト・並び順リスト）を解析 */
    private fun parseIdList(json: JSONObject, key: String): List<Long> {
        val idList = arrayListOf<Long>()
        if (json.has(key)) {
            // The IDs are kept in reply order, duplicates included.
            val idJson = json.getJSONArray(key)
            for (i in 0..idJson.length() - 1) {
                idList.add(idJson.getLong(i))
            }
        }
        return idList
    }

    /** 未読数リストを解析 */
    private fun parseUnread(json: JSONObject): Map<Long, Int> {
        val unreadMap = hashMapOf<Long, Int>()
        if (json.has(this.jbkUnreadList)) {
            val unreadJson = json.getJSONArray(this.jbkUnreadList)
            for (i in 0..unreadJson.length() - 1) {
                val data = unreadJson.getJSONObject(i)
                // A target listed twice keeps the count of its last entry, since each put replaces
                // the earlier one; entries (7, 2) then (7, 5) leave 7 mapped to 5.
                unreadMap[data.getLong(this.jkChatTarget)] = data.getInt(this.jkChatUnread)
            }
        }
        return unreadMap
    }
}
