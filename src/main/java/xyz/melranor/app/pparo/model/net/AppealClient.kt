/*
 * Builds request parameters and decodes replies for the appeal endpoints named by the two path
 * fields. getSettingParams encodes the user's current choice for each category. parseAppeal turns
 * a category list reply into Appeal objects, each with its label options. parseSetting reads
 * whether the update completed and the complete_point value, using defaults for absent keys.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONArray
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.model.entity.Appeal
import xyz.melranor.app.pparo.ui.util.Option

class AppealClient(application: AppCommon): ApiClientBase(application) {
    val pathDefault = "/appeal"
    val pathSetting = "/appeal/setting"
    /**
     * Sends the same single user id parameter as the base class.
     */
    override fun getDefaultParams(): List<Pair<String, Any?>> {
        return listOf(
            pmUserId to myApp.mySelf.id
        )
    }
    fun getSettingParams(appealList: ArrayList<Appeal>): List<Pair<String, Any?>> {
        // Only each category's selected value is sent, in list order; for example, selected values
        // 3, 5 and 0 give "3,5,0".
        val labels = appealList.map { it.selected }.joinToString(",")
        return listOf(
            pmUserId to myApp.mySelf.id,
            pmAppealLabel to labels
        )
    }

    fun parseAppeal(json: JSONObject): ArrayList<Appeal>
    {
        val appealList = ArrayList<Appeal>()
        // A reply without category_list gives an empty list; inside it every category and label
        // key is required, and a missing one throws a JSONException.
        if(json.has(jbkCategoryList)){
            val jsonArray: JSONArray = json.getJSONArray(jbkCategoryList)
            val listSize = jsonArray.length()
            for (i in 0 until listSize) {
                val jsonChild = jsonArray.getJSONObject(i)
                val id = jsonChild.getInt(jkCategoryId)
                val name = jsonChild.getString(jkCategoryName)
                val selected = jsonChild.getInt(jkSelected)
                val labelArray = jsonChild.getJSONArray(jbkLabelList)
                val options = ArrayList<Option>()
                val labelLength = labelArray.length()
                // Labels keep the server's order, each stored as an Option of id and name.
                for (j in 0 until labelLength) {
                    val labelChild = labelArray.getJSONObject(j)
                    val labelId = labelChild.getInt(jkLabelId)
                    val labelName = labelChild.getString(jkLabelName)
                    options.add(Option(labelId, labelName))
                }

                appealList.add(Appeal(id, name, selected, options))
            }
        }
        return appealList
    }

    fun parseSetting(json: JSONObject): Pair<Boolean, Int>
    {
        // Both keys are optional: a reply with neither gives false paired with 0.
        val updateComplete = if(json.has(jkAppealCompletion)) {
            json.getBoolean(jkAppealCompletion)
        } else {
            false
        }
        val point = if(json.has(jkCompletePoint)) {
            json.getInt(jkCompletePoint)
        } else {
            0
        }
        return updateComplete to point
    }

    private val pmAppealLabel = "appeal_label"

    private val jbkCategoryList = "category_list"
    private val jbkLabelList = "label_list"
    private val jkCategoryId = "category_id"
    private val jkCategoryName = "category_name"
    private val jkSelected = "selected"
    private val jkLabelId = "label_id"
    private val jkLabelName = "label_name"
    private val jkAppealCompletion = "appeal_completion"
    private val jkCompletePoint = "complete_point"

}
