/*
 * Builds request parameters for viewing another user's profile and for adding or releasing a
 * favorite or bookmark on that user. It also parses the profile response and the favorite-add
 * response. parseBrowseProfile turns one flat JSON object into a BrowseProfile and fills in a
 * bundled no-photo image when the photo key is absent. The three parameter builders return
 * identical pairs: the current user's id and the target id.
 */
package xyz.melranor.app.pparo.model.net

import android.graphics.BitmapFactory
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.BrowseProfile

class BrowseProfileClient(application: AppCommon) : ApiClientBase(application) {

    // パスについての定義
    val pathDefault = "/browseProfile"
    val pathAddFavorite = "/favorite/add"
    val pathReleaseFavorite = "/favorite/release"
    /**
     * pathReleaseBookmark is the same string as BookmarkClient.pathRelease.
     */
    val pathAddBookmark = "/bookmark/add"
    val pathReleaseBookmark = "/bookmark/release"

    // レスポンスパラメータについての定義(プロフィール関連)
    private val jkBrowseId = "browse_id"
    private val jkBrowseName = "browse_name"
    private val jkBrowsePhoto = "browse_photo"
    private val jkBrowsePref = "browse_pref"
    private val jkBrowseCity = "browse_city"
    private val jkBrowseAge = "browse_age"
    private val jkBrowseSex = "browse_sex"
    private val jkBrowseComment = "browse_comment"
    private val jkIsFavorite = "is_favorite"
    private val jkIsBookmark = "is_bookmark"
    private val jbkBrowseAppeal = "browse_appeal"
    private val jkAppealDefined = "appeal_defined"
    private val jkAppealLabel = "appeal_label"
    private val jkAppealValue = "appeal_value"

    fun getDefaultParams(target: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )
    }

    fun getFavoriteParams(target: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )
    }

    fun getBookmarkParams(target: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )
    }

    /**
     * Every scalar field is mandatory, and a missing key throws JSONException before the entity is
     * built. Only the photo and the appeal array are optional.
     */
    fun parseBrowseProfile(json: JSONObject) : BrowseProfile {
        val id = json.getLong(jkBrowseId)
        val nickname = json.getString(jkBrowseName)
        val prefecture = json.getString(jkBrowsePref)
        val city = json.getString(jkBrowseCity)
        val age = json.getInt(jkBrowseAge)
        val sex =  UserSex.fromId(json.getInt(jkBrowseSex))
        val comment = json.getString(jkBrowseComment)

        // getBoolean accepts JSON booleans or the strings "true" and "false", and throws on
        // anything else.
        val isFavorite = json.getBoolean(jkIsFavorite)
        val isBookmark = json.getBoolean(jkIsBookmark)

        // The fallback image depends only on the key being absent, not on its content.
        val photo = if (json.has(jkBrowsePhoto)) {
            myApp.base64ToBitmap(json.getString(jkBrowsePhoto))
        } else {
            BitmapFactory.decodeResource(myApp.resources, R.drawable.ic_nophoto)
        }

        // Each appeal becomes Triple(defined, label, value) in array order. With no browse_appeal
        // key the list stays empty.
        val appeals = ArrayList<Triple<Boolean, String, String>>()
        if (json.has(jbkBrowseAppeal)) {
            val array = json.getJSONArray(jbkBrowseAppeal)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val defined = obj.getBoolean(jkAppealDefined)
                val label = obj.getString(jkAppealLabel)
                val value = obj.getString(jkAppealValue)
                appeals.add(Triple(defined, label, value))
            }
        }
        return BrowseProfile(
            id, nickname, photo, prefecture, city, age, sex, comment, isFavorite, isBookmark,
            appeals
        )
    }

    /**
     * Returns the booleans under jkPointShort and jkUseTicket, first and second respectively. If
     * either key is missing, JSONException is thrown.
     */
    fun parseAddFavorite(json: JSONObject) : Pair<Boolean, Boolean> {
        val point = json.getBoolean(jkPointShort)
        val useTicket = json.getBoolean(jkUseTicket)
        return Pair(point, useTicket)
    }
}
