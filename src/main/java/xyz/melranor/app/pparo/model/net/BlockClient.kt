/*
 * Builds request parameter lists for the block endpoints and turns a block-list JSON response into
 * Block entities. Callers pick one of the public path strings, send the matching parameter list,
 * then pass the response object to parseBlock. Every parameter list starts with the current user's
 * id, read from myApp.mySelf at call time.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.Block

class BlockClient(application: AppCommon) : ApiClientBase(application) {

    // パスについての定義
    val pathDefault = "/block"
    val pathAdd = "/block/add"
    val pathRelease = "/block/release"

    // リクエストパラメータについての定義
    private val pmBlockId = "block_id"

    private val jbkBlockList = "block_list"
    private val jkBlockId = "block_id"
    private val jkBlockTarget = "block_target"
    private val jkUserPhoto = "user_photo"
    private val jkPrefecture = "prefecture"
    private val jkCity = "city"
    private val jkAge = "age"
    private val jkSex = "sex"

    /**
     * Joins the ids already held with commas, so [3, 7, 12] is sent as "3,7,12" and an empty list
     * as an empty string.
     */
    fun getDefaultParams(already: List<Long>) : List<Pair<String, Any?>> {
        val idList = if (already.isNotEmpty()) already.joinToString(",") else ""
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmAlready to idList
        )
    }

    fun getAddParams(target: Int) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmTargetId to target
        )
    }

    fun getReleaseParams(block: Long) : List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmBlockId to block
        )
    }

    /**
     * A response without block_list yields an empty list. An entry with a missing key or a wrong
     * type makes org.json throw, so no partial list is returned. Result order follows the JSON
     * array.
     */
    fun parseBlock(json: JSONObject) : ArrayList<Block> {
        val result = ArrayList<Block>()
        // ブロック一覧項目
        if (json.has(jbkBlockList)) {
            val array = json.getJSONArray(jbkBlockList)
            for (i in 0 until array.length()) {
                val e = array.getJSONObject(i)
                val id = e.getLong(jkBlockId)
                val target = e.getLong(jkBlockTarget)
                val photo = myApp.base64ToBitmap(e.getString(jkUserPhoto))
                val nickname = e.getString(jkNickname)
                val pref = e.getString(jkPrefecture)
                val city = e.getString(jkCity)
                val age = e.getInt(jkAge)
                val sex = UserSex.fromId(e.getInt(jkSex))
                result.add(
                    Block(id, target, photo, nickname, pref, city, age, sex)
                )
            }
        }
        return result
    }
}
