/*
 * Builds request parameters for the bookmark endpoints and parses bookmark responses into Bookmark
 * entities plus a list of ids under illegal_list. parseBookmark handles a plain list, while
 * parseDifference handles entries that also carry a position and pairs each Bookmark with that
 * number. Both parsers read the illegal ids the same way and return them as the second element of
 * a Pair. Each parameter builder reads the current user's id from myApp.mySelf when called.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.Bookmark

class BookmarkClient(application: AppCommon) : ApiClientBase(application) {

    // パスについての定義
    val pathDefault = "/bookmark"
    val pathDiff = "/bookmark/difference"
    val pathConsume = "/browseProfile/consume"
    val pathRelease = "/bookmark/release"

    // リクエストパラメータについての定義
    private val pmBookmarkId = "bookmark_id"

    // レスポンスパラメータについての定義(ブックマーク関連)
    private val jbkBookmarkList = "bookmark_list"
    private val jbkIllegalList = "illegal_list"
    private val jkBookmarkId = "bookmark_id"
    private val jkUserPhoto = "user_photo"
    private val jkPrefecture = "prefecture"
    private val jkCity = "city"
    private val jkAge = "age"
    private val jkSex = "sex"

    /**
     * Ids are joined with commas, so [10, 20] becomes "10,20", and an empty list sends an empty
     * string.
     */
    fun getDefaultParams(already: List<Long>) : List<Pair<String, Any?>> {
        val idList = if (already.isNotEmpty()) already.joinToString(",") else ""
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmAlready to idList
        )
    }

    /**
     * Produces the same pairs as getDefaultParams for the same input.
     */
    fun getDifferenceParams(already: List<Long>) : List<Pair<String, Any?>> {
        val idList = if (already.isNotEmpty()) already.joinToString(",") else ""
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmAlready to idList
        )
    }

    /**
     * Takes a target user id rather than a bookmark id, unlike getReleaseParams.
     */
    fun getConsumeParams(target: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )
    }

    fun getReleaseParams(bookmark: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmBookmarkId to bookmark
        )
    }

    /**
     * Missing bookmark_list or illegal_list keys give empty lists rather than errors. A missing or
     * mistyped field inside any entry throws JSONException and discards everything parsed so far.
     */
    fun parseBookmark(json: JSONObject): Pair<ArrayList<Bookmark>, ArrayList<Long>> {
        val result = ArrayList<Bookmark>()
        // ブックマーク一覧項目
        if (json.has(jbkBookmarkList)) {
            val array = json.getJSONArray(jbkBookmarkList)
            for (i in 0 until array.length()) {
                val e = array.getJSONObject(i)
                val id = e.getLong(jkBookmarkId)
                val target = e.getLong(jkTargetId)
                val photo = myApp.base64ToBitmap(e.getString(jkUserPhoto))
                val nickname = e.getString(jkNickname)
                val pref = e.getString(jkPrefecture)
                val city = e.getString(jkCity)
                val age = e.getInt(jkAge)
                val sex = UserSex.fromId(e.getInt(jkSex))
                result.add(
                    Bookmark(id, target, photo, nickname, pref, city, age, sex)
                )
            }
        }
        val illegal = ArrayList<Long>()
        if (json.has(jbkIllegalList)) {
            val array = json.getJSONArray(jbkIllegalList)
            for (i in 0 until array.length()) {
                // illegal_list holds bare numbers, not objects, so each element is read directly
                // with getLong.
                illegal.add(array.getLong(i))
            }
        }
        return Pair(result, illegal)
    }

    /**
     * Each position is taken as sent and is not range-checked, so an entry with position 2 becomes
     * Pair(2, bookmark). Entries keep JSON array order, not position order.
     */
    fun parseDifference(json: JSONObject): Pair<ArrayList<Pair<Int, Bookmark>>, ArrayList<Long>> {
        val result = ArrayList<Pair<Int, Bookmark>>()
        // ブックマーク一覧項目
        if (json.has(jbkBookmarkList)) {
            val array = json.getJSONArray(jbkBookmarkList)
            for (i in 0 until array.length()) {
                val e = array.getJSONObject(i)
                val position = e.getInt(jkPosition)
                val id = e.getLong(jkBookmarkId)
                val target = e.getLong(jkTargetId)
                val photo = myApp.base64ToBitmap(e.getString(jkUserPhoto))
                val nickname = e.getString(jkNickname)
                val pref = e.getString(jkPrefecture)
                val city = e.getString(jkCity)
                val age = e.getInt(jkAge)
                val sex = UserSex.fromId(e.getInt(jkSex))
                result.add(
                    Pair(
                        position,
                        Bookmark(id, target, photo, nickname, pref, city, age, sex)
                    )
                )
            }
        }
        // Parsed the same way as the illegal ids in parseBookmark, so both responses expose them
        // identically.
        val illegal = ArrayList<Long>()
        if (json.has(jbkIllegalList)) {
            val array = json.getJSONArray(jbkIllegalList)
            for (i in 0 until array.length()) {
                illegal.add(array.getLong(i))
            }
        }
        return Pair(result, illegal)
    }

}
