/*
 * Builds the user-only parameter list for the page endpoints and reads the optional page and popup
 * codes, plus the purchase rate, from their replies.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon

class PageClient(application: AppCommon) : ApiClientBase(application)
{
    val pathMypage = "/page/mypage"
    val pathCoin = "/page/coin"
    val pathHelp = "/page/help"
    val pathExternalUrl = "/page/exceptionExternalUrl"

    private val jkPageCode = "page_code"
    private val jkPopupCode = "popup_code"
    private val jkPurchaseRate = "purchase_rate"

    fun getPageParams(): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id))
    }

    /**
     * An absent page_code gives null instead of throwing, so a reply without a code can be told
     * apart.
     */
    fun parsePageCode(json: JSONObject): String?
    {
        return if (json.has(this.jkPageCode))
            json.getString(this.jkPageCode)
        else
            null
    }

    /**
     * Either code may be missing on its own, giving (code, null), (null, code) or (null, null).
     */
    fun parseMyPage(json: JSONObject): Pair<String?, String?>
    {
        val pageCode = if (json.has(this.jkPageCode)) json.getString(this.jkPageCode) else null
        val popupCode =
            if (json.has(this.jkPopupCode)) json.getString(this.jkPopupCode) else null
        return Pair(pageCode, popupCode)
    }

    /**
     * page_code is optional but purchase_rate is required. getInt throws JSONException when
     * purchase_rate is missing or cannot be read as a number.
     */
    fun parseCoinPage(json: JSONObject): Pair<String?, Int>
    {
        val pageCode = if (json.has(this.jkPageCode)) json.getString(this.jkPageCode) else null
        return Pair(pageCode, json.getInt(this.jkPurchaseRate))
    }
}
