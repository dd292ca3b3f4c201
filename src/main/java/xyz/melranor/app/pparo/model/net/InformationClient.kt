/*
 * Builds the information request for the current user and parses the response into Information
 * objects.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.model.entity.Information

class InformationClient(application: AppCommon) : ApiClientBase(application) {

    val pathDefault = "/information"
    val jbkInfoList = "info_list"
    val jkInfoTime = "info_time"
    val jkInfoTitle = "info_title"
    val jkInfoBody = "info_body"

    /**
     * Overrides the base class's parameter builder. The list holds only the current user id, read
     * when the method is called.
     */
    override fun getDefaultParams(): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id
        )

    /**
     * A missing info_list key gives an empty list. Each element needs all three fields, or
     * org.json throws JSONException and nothing is returned. Items keep the server's array order.
     */
    fun parseInformation(json: JSONObject): ArrayList<Information> {
        val infoList = ArrayList<Information>()
        if (json.has(jbkInfoList)) {
            val infoArray = json.getJSONArray(jbkInfoList)
            val length = infoArray.length()
            for (i in 0 until length) {
                val obj = infoArray.getJSONObject(i)
                val infoTime = obj.getString(jkInfoTime)
                val infoTitle = obj.getString(jkInfoTitle)
                val infoBody = obj.getString(jkInfoBody)
                infoList.add(Information(infoTime, infoTitle, infoBody))
            }
        }
        return infoList
    }
}
