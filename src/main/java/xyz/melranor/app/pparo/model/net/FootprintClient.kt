/*
 * Builds request parameters for the footprint, footprint-difference and browse-consume paths, and
 * turns the JSON responses of the first two into app objects. Every parameter list starts with the
 * current user's id, which is read from myApp.mySelf each time a builder is called, so the self
 * profile must be set before then. Both parse methods read the same three optional arrays. Each
 * returns them as a Triple of footprints, illegal ids and id-time pairs. parseDifference also
 * pairs each footprint with an index taken from its own entry.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.Footprint

class FootprintClient(application: AppCommon) : ApiClientBase(application) {

    /**
     * pathDiff is built from pathDefault, so changing pathDefault moves both paths.
     */
    val pathDefault = "/footprint"
    val pathDiff = "$pathDefault/difference"
    val pathConsume = "/browseProfile/consume"

    /**
     * Keys starting with jbk name top-level arrays of the response, and keys starting with jk name
     * fields inside each array element.
     */
    private val jbkFootprintList = "footprint_list"
    private val jbkOrderList = "order_list"
    private val jbkIllegalList = "illegal_list"
    private val jkFootprintId = "footprint_id"
    private val jkFootprintPhoto = "footprint_photo"
    private val jkFootprintName = "footprint_name"
    private val jkFootprintPref = "footprint_pref"
    private val jkFootprintCity = "footprint_city"
    private val jkFootprintAge = "footprint_age"
    private val jkFootprintSex = "footprint_sex"
    private val jkFootprintComment = "footprint_comment"
    private val jkFootprintTime = "footprint_time"

    /**
     * The ids already held are sent as one comma-joined string, so [3, 7] becomes "3,7". An empty
     * list still sends the parameter, with an empty string as its value.
     */
    fun getDefaultParams(already: List<Long>): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmAlready to if (already.isNotEmpty()) already.joinToString(",") else ""
        )

    /**
     * Gives the same pairs as getDefaultParams for the same input.
     */
    fun getDifferenceParams(already: List<Long>): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmAlready to if (already.isNotEmpty()) already.joinToString(",") else ""
        )

    fun getConsumeParams(target: Long): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )

    /**
     * Each top-level array is optional, and a missing key leaves its list empty, so an empty
     * JSONObject gives three empty lists. If an entry lacks a field or holds a value of the wrong
     * type, org.json throws JSONException, and the whole parse stops with no partial result.
     */
    fun parseFootprint(json: JSONObject): Triple<ArrayList<Footprint>, ArrayList<Long>, ArrayList<Pair<Long, String>>> {
        val footprintList = ArrayList<Footprint>()
        if (json.has(jbkFootprintList)) {
            val footprintArray = json.getJSONArray(jbkFootprintList)
            val numOfFootprint = footprintArray.length()
            for (i in 0 until numOfFootprint) {
                val eachFootprint = footprintArray.getJSONObject(i)
                val id = eachFootprint.getLong(jkFootprintId)
                // The photo arrives as a base64 string and is decoded to a bitmap here, once per
                // entry, on the calling thread.
                val icon = myApp.base64ToBitmap(eachFootprint.getString(jkFootprintPhoto))
                val name = eachFootprint.getString(jkFootprintName)
                val addr = eachFootprint.getString(jkFootprintPref)
                val city = eachFootprint.getString(jkFootprintCity)
                val age = eachFootprint.getInt(jkFootprintAge)
                val sex = UserSex.fromId(eachFootprint.getInt(jkFootprintSex))
                val comment = eachFootprint.getString(jkFootprintComment)
                val time = eachFootprint.getString(jkFootprintTime)
                // The constructor takes name before icon, which is not the order the fields are
                // read in.
                footprintList.add(Footprint(id, name, icon, addr, city, age, sex, comment, time))
            }
        }
        val illegalList = ArrayList<Long>()
        if (json.has(jbkIllegalList)) {
            val illegalArray = json.getJSONArray(jbkIllegalList)
            val length = illegalArray.length()
            for (i in 0 until length) {
                illegalList.add(illegalArray.getLong(i))
            }
        }
        val orderList = ArrayList<Pair<Long, String>>()
        if (json.has(jbkOrderList)) {
            val orderArray = json.getJSONArray(jbkOrderList)
            val length = orderArray.length()
            for (i in 0 until length) {
                val orderObj = orderArray.getJSONObject(i)
                // Order entries reuse the footprint id and time keys, giving pairs such as (42,
                // time string). The time stays a raw string and is not parsed.
                orderList.add(orderObj.getLong(jkFootprintId) to orderObj.getString(jkFootprintTime))
            }
        }
        return Triple(footprintList, illegalList, orderList)
    }

    /**
     * The three sections and the failure behaviour are the same as in parseFootprint. Every
     * footprint entry here must also carry an integer at jkPosition, and that integer is returned
     * alongside the footprint.
     */
    fun parseDifference(json: JSONObject): Triple<ArrayList<Pair<Int, Footprint>>, ArrayList<Long>, ArrayList<Pair<Long, String>>> {
        val footprintList = ArrayList<Pair<Int, Footprint>>()
        if (json.has(jbkFootprintList)) {
            val footprintArray = json.getJSONArray(jbkFootprintList)
            val numOfFootprint = footprintArray.length()
            for (i in 0 until numOfFootprint) {
                val eachFootprint = footprintArray.getJSONObject(i)
                val position = eachFootprint.getInt(jkPosition)
                val id = eachFootprint.getLong(jkFootprintId)
                val icon = myApp.base64ToBitmap(eachFootprint.getString(jkFootprintPhoto))
                val name = eachFootprint.getString(jkFootprintName)
                val addr = eachFootprint.getString(jkFootprintPref)
                val city = eachFootprint.getString(jkFootprintCity)
                val age = eachFootprint.getInt(jkFootprintAge)
                val sex = UserSex.fromId(eachFootprint.getInt(jkFootprintSex))
                val comment = eachFootprint.getString(jkFootprintComment)
                val time = eachFootprint.getString(jkFootprintTime)
                // The position is only kept next to the footprint and is not applied here, so the
                // list stays in server order.
                footprintList.add(position to Footprint(id, name, icon, addr, city, age, sex, comment, time))
            }
        }
        val illegalList = ArrayList<Long>()
        if (json.has(jbkIllegalList)) {
            val illegalArray = json.getJSONArray(jbkIllegalList)
            val length = illegalArray.length()
            for (i in 0 until length) {
                illegalList.add(illegalArray.getLong(i))
            }
        }
        val orderList = ArrayList<Pair<Long, String>>()
        if (json.has(jbkOrderList)) {
            val orderArray = json.getJSONArray(jbkOrderList)
            val length = orderArray.length()
            for (i in 0 until length) {
                val orderObj = orderArray.getJSONObject(i)
                orderList.add(orderObj.getLong(jkFootprintId) to orderObj.getString(jkFootprintTime))
            }
        }
        return Triple(footprintList, illegalList, orderList)
    }
}
