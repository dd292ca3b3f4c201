/*
 * Builds request parameters for the search screens and parses their three kinds of response.
 * parseSearchItem supplies prefecture options and appeal categories with their label choices.
 * getDoSearchParams turns a SearchCondition plus the already list into a request whose reply
 * parseSearchUser reads as users and illegal ids. getModifySearchParams resends only the already
 * ids, and parseModifyUser reads back bookmark and illegal id lists. Consume and bookmark requests
 * carry just the user id and a target id.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject

import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.behavior.SearchCondition
import xyz.melranor.app.pparo.model.entity.Appeal
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.ui.util.Option

class SearchClient(application: AppCommon): ApiClientBase(application) {
    val pathDefault = "/search"
    val pathDoSearch = "/search/doSearch"
    val pathModifySearch = "/search/modifySearch"
    val pathConsume = "/browseProfile/consume"
    val pathAddBookmark = "/bookmark/add"
    val pathReleaseBookmark = "/bookmark/release"

    private val jbkPrefList = "pref_list"
    private val jbkCategoryList = "category_list"
    private val jbkLabelList = "label_list"

    private val jkPrefId = "pref_id"
    private val jkPrefName = "pref_name"
    private val jkCategoryId = "category_id"
    private val jkCategoryName = "category_name"
    private val jkSelected = "selected"
    private val jkLabelId = "label_id"
    private val jkLabelName = "label_name"

    private val pmAgeFrom = "age_from"
    private val pmAgeTo = "age_to"
    private val pmArea = "area"
    private val pmSex = "sex"
    private val pmPhoto = "photo"
    private val pmAppeal = "appeal"

    private val jbkSearchList = "search_list"
    private val jbkBookmarkList = "bookmark_list"
    private val jbkIllegalList = "illegal_list"

    private val jkSearchTarget = "search_target"
    private val jkSearchPhoto = "search_photo"
    private val jkSearchName = "search_name"
    private val jkSearchPref = "search_pref"
    private val jkSearchCity = "search_city"
    private val jkSearchAge = "search_age"
    private val jkSearchSex = "search_sex"
    private val jkSearchComment = "search_comment"
    private val jkSearchBookmark = "search_bookmark"

    override fun getDefaultParams(): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id
    )

    /**
     * List-valued fields are flattened to comma-separated strings; for example, already [5, 9] is
     * sent as "5,9", and an empty list is sent as "".
     */
    fun getDoSearchParams(sc: SearchCondition, already: List<Long>): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmAgeFrom to sc.ageFrom,
        pmAgeTo to sc.ageTo,
        pmArea to sc.area,
        pmSex to sc.sex,
        pmPhoto to sc.photo,
        pmAppeal to if (sc.appeal.isNotEmpty()) sc.appeal.values.joinToString(",") else "",
        pmAlready to if (already.isNotEmpty()) already.joinToString(",") else ""
    )

    /**
     * Carries no search conditions, only the user id and the already ids.
     */
    fun getModifySearchParams(already: List<Long>): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmAlready to if (already.isNotEmpty()) already.joinToString(",") else ""
    )

    /**
     * Builds exactly the same pairs as getBookmarkParams.
     */
    fun getConsumeParams(target: Long): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )

    fun getBookmarkParams(target: Long): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmTargetId to target
    )

    /**
     * Both outer lists are optional, and a missing key gives an empty list. Once a list is
     * present, every field inside each item is required, and a missing one throws JSONException.
     */
    fun parseSearchItem(json: JSONObject): Pair<ArrayList<Option>, ArrayList<Appeal>> {
        val prefList = arrayListOf<Option>()
        if (json.has(jbkPrefList)) {
            val prefJson = json.getJSONArray(jbkPrefList)
            for (i in 0 until prefJson.length()) {
                val pref = prefJson.getJSONObject(i)
                val prefId = pref.getInt(jkPrefId)
                val prefName = pref.getString(jkPrefName)
                prefList.add(Option(prefId, prefName))
            }
        }
        val catList = arrayListOf<Appeal>()
        if (json.has(jbkCategoryList)) {
            val catJson = json.getJSONArray(jbkCategoryList)
            for (i in 0 until catJson.length()) {
                val cat = catJson.getJSONObject(i)
                val catId = cat.getInt(jkCategoryId)
                val catName = cat.getString(jkCategoryName)
                val selected = cat.getInt(jkSelected)
                // Unlike the outer lists, label_list is required for every category.
                val labelJson = cat.getJSONArray(jbkLabelList)
                // Leading empty option stands for "no selection"
                val labelList = arrayListOf(Option(Constants.OPTION_BLANK, ""))
                for (j in 0 until labelJson.length()) {
                    val label = labelJson.getJSONObject(j)
                    val labelId = label.getInt(jkLabelId)
                    val labelName = label.getString(jkLabelName)
                    labelList.add(Option(labelId, labelName))
                }
                // selected is stored as the raw integer from the response, without being matched
                // against labelList.
                catList.add(Appeal(catId, catName, selected, labelList))
            }
        }
        return prefList to catList
    }

    /**
     * Returns the users paired with the illegal id list, and either key may be absent, giving an
     * empty list.
     */
    fun parseSearchUser(json: JSONObject): Pair<ArrayList<SearchUser>, ArrayList<Long>> {
        val userList = arrayListOf<SearchUser>()
        if (json.has(jbkSearchList)) {
            val searchJson = json.getJSONArray(jbkSearchList)
            for (i in 0 until searchJson.length()) {
                val target = searchJson.getJSONObject(i)
                val id = target.getLong(jkSearchTarget)
                // The photo field is required here and always goes through base64 decoding.
                val photo = myApp.base64ToBitmap(target.getString(jkSearchPhoto))
                val name = target.getString(jkSearchName)
                val pref = target.getString(jkSearchPref)
                val city = target.getString(jkSearchCity)
                val age = target.getInt(jkSearchAge)
                val sex = UserSex.fromId(target.getInt(jkSearchSex))
                val comment = target.getString(jkSearchComment)
                val bookmark = target.getBoolean(jkSearchBookmark)
                // Every field of a search_list entry is required, so one malformed entry aborts
                // the whole parse.
                userList.add(SearchUser(id, photo, name, pref, city, age, sex, comment, bookmark))
            }
        }
        val illegalList = arrayListOf<Long>()
        if (json.has(jbkIllegalList)) {
            // illegal_list holds bare ids read with getLong, not objects.
            val illegalJson = json.getJSONArray(jbkIllegalList)
            for (i in 0 until illegalJson.length()) {
                val id = illegalJson.getLong(i)
                illegalList.add(id)
            }
        }
        return userList to illegalList
    }

    /**
     * Has the same shape as parseSearchUser, but the first list holds bookmark ids rather than
     * user objects.
     */
    fun parseModifyUser(json: JSONObject): Pair<ArrayList<Long>, ArrayList<Long>> {
        val userList = arrayListOf<Long>()
        if (json.has(jbkBookmarkList)) {
            val listJson = json.getJSONArray(jbkBookmarkList)
            for (i in 0 until listJson.length()) {
                val target = listJson.getLong(i)
                userList.add(target)
            }
        }
        val illegalList = arrayListOf<Long>()
        // Repeats the illegal_list loop in parseSearchUser, so a change to that key or format has
        // to be made in both places.
        if (json.has(jbkIllegalList)) {
            val illegalJson = json.getJSONArray(jbkIllegalList)
            for (i in 0 until illegalJson.length()) {
                val id = illegalJson.getLong(i)
                illegalList.add(id)
            }
        }
        return userList to illegalList
    }
}
