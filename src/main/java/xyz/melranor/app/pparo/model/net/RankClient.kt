/*
 * Turns a rank response into a Rank entity. The two optional image fields are decoded from base64
 * into bitmaps, current_fav is read as a required integer, and each rank_list entry is mapped by
 * its RankKind to a name and an integer.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject

import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.RankKind
import xyz.melranor.app.pparo.model.entity.Rank

class RankClient(application: AppCommon): ApiClientBase(application) {
    val pathDefault = "/rank"

    val jkMyRank = "my_rank"
    val jkDescription = "desc_rank"
    val jkCurrentFavorite = "current_fav"
    val jbkRankList = "rank_list"
    val jkRankKey = "rank_key"
    val jkRankName = "rank_name"
    val jkRankFavorite = "rank_fav"

    override fun getDefaultParams(): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id
    )

    fun parseRank(json: JSONObject): Rank {
        // Both image fields are optional: when a key is absent the bitmap is null rather than an
        // error.
        val myRank = if (json.has(jkMyRank)) myApp.base64ToBitmap(json.getString(jkMyRank)) else null
        val description = if (json.has(jkDescription)) myApp.base64ToBitmap(json.getString(jkDescription)) else null
        // current_fav is required, so getInt throws JSONException if it is missing or not numeric.
        val current = json.getInt(jkCurrentFavorite)
        // Keyed by RankKind, so if two entries share a rank key only the later one is kept; for
        // example, keys 1 and 1 give one map entry.
        val favorites = mutableMapOf<RankKind, Pair<String, Int>>()
        if (json.has(jbkRankList)) {
            val array = json.getJSONArray(jbkRankList)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // All three fields are read before the key is checked, so an entry with an unknown
                // key but a missing name still throws.
                val k = item.getInt(jkRankKey)
                val name = item.getString(jkRankName)
                val fav = item.getInt(jkRankFavorite)
                // Entries with an unknown rank key are skipped
                val key = RankKind.fromIndex(k) ?: continue
                favorites[key] = name to fav
            }
        }
        return Rank(myRank, description, current, favorites)
    }
}
