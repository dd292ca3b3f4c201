/*
 * Holds the user's search filters, where -1 in a numeric field means no filter, and persists them
 * through AppCommon's preference helpers under keys taken from string resources. loadCondition
 * reads every field back and rebuilds the appeal map from a JSON array of category/label objects,
 * which saveCondition writes in the same shape. resetCondition restores the defaults and then
 * saves. hasAnyCondition ignores isActive, so the flag and the filters are independent.
 */
package xyz.melranor.app.pparo.model.behavior

import org.json.JSONArray
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R

/** 検索条件 */
class SearchCondition(
    /** アプリ共通クラス */
    private val myApp: AppCommon,
) {
    /** 設定有効化 */
    var isActive: Boolean = false

    /** 最低年齢 */
    var ageFrom: Int = -1

    /** 最高年齢 */
    var ageTo: Int = -1

    /** 都道府県 */
    var area: Int = -1

    /** 性別 */
    var sex: Int = -1

    /** 顔写真登録 */
    var photo: Int = -1

    /** アピールデータ:Map<カテゴリー, ラベル> */
    var appeal: MutableMap<Int, Int> = mutableMapOf()

    // -------------------------------------------------------------------------
    //  以下、繰り返し使用する定数
    // -------------------------------------------------------------------------

    private val jbkAppealList: String = "appeal_list"
    /**
     * Field names in each object of the stored appeal array; load and save must use the same pair
     * to read back what was saved.
     */
    private val jkCategoryId: String = "category_id"
    private val jkLabelId: String = "label_id"

    /** 指定なし */
    val defAgeFrom: Int = -1
    /**
     * Each default of -1 marks a field as unspecified; hasAnyCondition compares against these, and
     * resetCondition copies them back.
     */
    val defAgeTo: Int = -1
    val defArea: Int = -1
    val defSex: Int = -1
    val defPhoto: Int = -1
    val defAppeal: MutableMap<Int, Int> = mutableMapOf()

    /** 何かしらの条件が設定されているか判定する（デフォルト値の場合は未設定） */
    fun hasAnyCondition(): Boolean {
        // Returns at the first field that differs from its default; for example, ageFrom 20 with
        // every other field -1 gives true.
        if (ageFrom != defAgeFrom) return true
        if (ageTo != defAgeTo) return true
        if (area != defArea) return true
        if (sex != defSex) return true
        if (photo != defPhoto) return true
        for (appeal in appeal) {
            // An appeal entry whose label is the blank option counts as unset, so a map holding
            // only blank labels gives false.
            if (appeal.value != Constants.OPTION_BLANK) return true
        }

        return false
    }

    /** SharedPreferencesから読み込み */
    fun loadCondition() {
        // Each fallback is the matching default, so a field that was never saved loads as -1 and
        // isActive loads as false.
        isActive = myApp.loadPrefAs(myApp.getString(R.string.search_active), false)
        ageFrom = myApp.loadPrefAs(myApp.getString(R.string.search_age_from), defAgeFrom)
        ageTo = myApp.loadPrefAs(myApp.getString(R.string.search_age_to), defAgeTo)
        area = myApp.loadPrefAs(myApp.getString(R.string.search_area), defArea)
        sex = myApp.loadPrefAs(myApp.getString(R.string.search_sex), defSex)
        photo = myApp.loadPrefAs(myApp.getString(R.string.search_photo), defPhoto)

        val sAppeal: String = myApp.loadPrefAs(myApp.getString(R.string.search_appeal), "")
        // The map is cleared before parsing so that entries removed earlier do not survive the
        // reload; a blank stored value (an empty map is saved as "") leaves it empty.
        appeal.clear()
        if (sAppeal.isNotBlank()) {
            val j = JSONArray(sAppeal)
            if (j.length() > 0) {
                // len is the last index because the range 0..len includes both ends; three items
                // give idx 0, 1, 2.
                val len = (j.length() - 1)
                for (idx in 0..len) {
                    val item = j.getJSONObject(idx)
                    val key = item.getInt(jkCategoryId)
                    val value = item.getInt(jkLabelId)

                    // A category that appears twice keeps the label from the later item.
                    appeal[key] = value
                }
            }
        }
    }

    /** SharedPreferencesに保存 */
    fun saveCondition() {
        myApp.savePrefAs(myApp.getString(R.string.search_active), isActive)
        myApp.savePrefAs(myApp.getString(R.string.search_age_from), ageFrom)
        myApp.savePrefAs(myApp.getString(R.string.search_age_to), ageTo)
        myApp.savePrefAs(myApp.getString(R.string.search_area), area)
        myApp.savePrefAs(myApp.getString(R.string.search_sex), sex)
        myApp.savePrefAs(myApp.getString(R.string.search_photo), photo)

        var sAppeal = ""
        // An empty map is saved as an empty string rather than "[]", which the isNotBlank check in
        // loadCondition treats as no data.
        if (appeal.isNotEmpty()) {
            val j = JSONArray()
            for (itr in appeal) {
                val k = itr.key
                val v = itr.value

                val item = JSONObject()
                item.put(jkCategoryId, k)
                item.put(jkLabelId, v)
                j.put(item)
            }

            sAppeal = j.toString()
        }
        myApp.savePrefAs(myApp.getString(R.string.search_appeal), sAppeal)
    }

    /** リセットして保存 */
    fun resetCondition() {
        isActive = false
        ageFrom = defAgeFrom
        ageTo = defAgeTo
        area = defArea
        sex = defSex
        photo = defPhoto
        appeal.clear()

        // Saving here writes the cleared values at once, so a later loadCondition returns the
        // reset state.
        saveCondition()
    }
}
