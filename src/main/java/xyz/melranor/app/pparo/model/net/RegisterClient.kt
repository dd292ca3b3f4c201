/*
 * Builds parameter lists for the profile-creation requests and parses the option tables the server
 * returns. getCityParams adds a prefecture id to the user id, and getRegisterParams packs every
 * chosen profile value. parseYear, parsePrefecture and parseCity share one shape: a JSON object
 * whose keys are numeric ids and whose values are display labels, each pair becoming an Option.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject

import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.ui.util.Option

class RegisterClient(application: AppCommon): ApiClientBase(application) {
    val pathDefault = "/makeProfile"
    val pathCity = "/makeProfile/city"
    val pathRegister = "makeProfile/register"

    private val pmSex = "sex"
    private val pmYear = "year"
    private val pmMonth = "month"
    private val pmDay = "day"
    private val pmPrefecture = "prefecture"
    private val pmCity = "city"
    private val pmComment = "comment"

    private val jkYear = "year"
    private val jkPrefecture = "prefecture"
    private val jkCity = "city"
    private val jkComment = "comment"

    override fun getDefaultParams(): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id
    )

    /**
     * The prefecture id is sent under the key "prefecture", next to the current user id.
     */
    fun getCityParams(prefId: Int): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        jkPrefecture to prefId
    )

    /**
     * Month and day go out as separate integers, so no check that they form a real date happens
     * here.
     */
    fun getRegisterParams(name: String, sex: Int, year: Int, month: Int, day: Int, pref: Int, city: Int, comment: String): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmNickname to name,
        pmSex to sex,
        pmYear to year,
        pmMonth to month,
        pmDay to day,
        pmPrefecture to pref,
        pmCity to city,
        pmComment to comment
    )

    /**
     * Each key must parse as an Int: {"12":"Foo"} becomes Option(12, "Foo"), while a non-numeric
     * key throws NumberFormatException. The list follows the order that keys() yields.
     */
    fun parseYear(json: JSONObject): List<Option> {
        val list = mutableListOf<Option>()
        val years = json.getJSONObject(jkYear)
        years.keys().forEach { key ->
            val value = years.getString(key)
            val id = key.toInt()
            list.add(Option(id, value))
        }
        return list.toList()
    }

    fun parsePrefecture(json: JSONObject): List<Option> {
        val list = mutableListOf<Option>()
        val pref = json.getJSONObject(jkPrefecture)
        pref.keys().forEach { key ->
            val value = pref.getString(key)
            val id = key.toInt()
            list.add(Option(id, value))
        }
        return list.toList()
    }

    /**
     * The comment key is required, and getString throws JSONException if it is absent.
     */
    fun parseComment(json: JSONObject): String = json.getString(jkComment)

    /**
     * Uses the same key-to-Option conversion as parseYear, and has the same failure on non-numeric
     * keys.
     */
    fun parseCity(json: JSONObject): List<Option> {
        val list = mutableListOf<Option>()
        val city = json.getJSONObject(jkCity)
        city.keys().forEach { key ->
            val value = city.getString(key)
            val id = key.toInt()
            list.add(Option(id, value))
        }
        return list.toList()
    }

    /**
     * A missing report key yields an empty string instead of an exception.
     */
    fun parseRegister(json: JSONObject): String = if (json.has(jkReport)) json.getString(jkReport) else ""
}
