/*
 * Supplies the parameters for the model change screen and its request, and reads the year choices
 * from the default reply as Option values.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.ui.util.Option

class ModelChangeClient(application: AppCommon) : ApiClientBase(application)
{
    val pathDefault = "/modelChange"
    val pathRequest = "/modelChange/request"

    /*** PARAM of REQUEST ***/
    private val pmBirthday = "birthday"
    private val pmOldId = "old_user_id"

    /*** JSON KEY of DEFAULT API ***/
    private val jkYear = "year"

    override fun getDefaultParams(): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id))
    }

    /**
     * Sends the user id, nickname, birthday and old user id as given; no format check happens
     * here.
     */
    fun getRequestParams(name: String, birthday: String, oldId: String): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmNickname, name),
            Pair(this.pmBirthday, birthday),
            Pair(this.pmOldId, oldId)
        )
    }

    /**
     * Each key of the "year" object becomes the Option's Int and its value becomes the label, so
     * {"3": "x"} gives Option(3, "x"). A non-numeric key throws NumberFormatException, and the
     * list order follows keys().
     */
    fun parseYear(json: JSONObject): List<Option>
    {
        val yearJson = json.getJSONObject(this.jkYear)
        val keys = yearJson.keys()
        val mutableYear = mutableListOf<Option>()
        while (keys.hasNext())
        {
            val key = keys.next()
            val year = yearJson.getString(key)
            mutableYear.add(Option(key.toInt(), year))
        }
        return mutableYear.toList()
    }
}
