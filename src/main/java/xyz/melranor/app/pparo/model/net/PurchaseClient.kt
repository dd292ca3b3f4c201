/*
 * Builds the parameter lists for the coin page and the purchase endpoints and reads their replies.
 * Purchase reports carry the item and apply rate. They also carry one of three things: an error
 * code, a fatal message, or the full receipt data from a PurchaseSave. parseItemSku reads a bare
 * JSON array rather than an object. parseAddPoint returns the price and points from the add point
 * reply.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONArray
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.model.entity.PurchaseSave

class PurchaseClient(application: AppCommon) : ApiClientBase(application)
{
    /**
     * pathCoin and pathExternalUrl hold the same strings as in PageClient, and parseCoinPage here
     * reads the same keys as PageClient's.
     */
    val pathCoin = "/page/coin"
    val pathExternalUrl = "/page/exceptionExternalUrl"
    val pathItemSku = "/purchase/loadItemSku"
    val pathError = "/purchase/error"
    val pathAddPoint = "/purchase/addPoint"
    val pathInnerError = "/purchase/innerError"

    /*** KEY of PAGE ***/
    private val jkPageCode = "page_code"
    private val jkPurchaseRate = "purchase_rate"

    /*** PARAM of ITEM SKU **/
    private val pmTargetApplication = "target_application"
    private val pmTargetDevice = "target_device"

    /*** PARAM of COMMON ***/
    private val pmTargetItem = "target_item"
    private val pmApplyRate = "apply_rate"
    private val pmErrorCode = "error_code"

    /*** PARAM of ADD POINT ***/
    private val pmPaymentId = "payment_id"
    private val pmPurchaseToken = "purchase_token"
    private val pmPurchaseTime = "purchase_time"
    private val pmPurchaseReceipt = "purchase_receipt"
    private val pmPurchaseSignature = "purchase_signature"

    /*** PARAM of INNER ERROR ***/
    private val pmFatal = "fatal"

    /*** JSON KEY of ADD POINT ***/
    private val jkPurchasePrice = "purchase_price"
    private val jkAddedPoint = "added_point"

    fun getPageParams(): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id))
    }

    /**
     * Unlike the other builders, this one sends no user id, only the two fixed target values.
     */
    fun getItemSkuParams(): ApiParam
    {
        return listOf(Pair(this.pmTargetApplication, 1), Pair(this.pmTargetDevice, 1))
    }

    /**
     * Sends the user id, the item, the applied rate and the numeric error code, in that order.
     */
    fun getErrorParams(item: String, rate: Int, error: Int): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetItem, item),
            Pair(this.pmApplyRate, rate),
            Pair(this.pmErrorCode, error)
        )
    }

    /**
     * Copies each PurchaseSave field under its own param name, after the user id. orderId is sent
     * as payment_id.
     */
    fun getAddPointParams(purchase: PurchaseSave): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetItem, purchase.item),
            Pair(this.pmApplyRate, purchase.rate),
            Pair(this.pmPaymentId, purchase.orderId),
            Pair(this.pmPurchaseToken, purchase.token),
            Pair(this.pmPurchaseTime, purchase.time),
            Pair(this.pmPurchaseReceipt, purchase.receipt),
            Pair(this.pmPurchaseSignature, purchase.signature)
        )
    }

    /**
     * Sends only the user id and the fatal text, with no item or rate.
     */
    fun getInnerErrorParams(fatal: String): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmFatal, fatal)
        )
    }

    /**
     * page_code may be absent and gives null, but a missing purchase_rate throws JSONException.
     */
    fun parseCoinPage(json: JSONObject): Pair<String?, Int>
    {
        val pageCode = if (json.has(this.jkPageCode)) json.getString(this.jkPageCode) else null
        return Pair(pageCode, json.getInt(this.jkPurchaseRate))
    }

    /**
     * Each element must be readable as a string, and array order is kept. An empty array gives an
     * empty list.
     */
    fun parseItemSku(jsonList: JSONArray): ArrayList<String>
    {
        val list = arrayListOf<String>()
        val count = jsonList.length()
        for (i in 0 until count)
        {
            list.add(jsonList.getString(i))
        }
        return list
    }

    /**
     * Returns (purchase_price, added_point). Both keys are required, and either one missing throws
     * JSONException.
     */
    fun parseAddPoint(json: JSONObject): Pair<Int, Int>
    {
        val price = json.getInt(this.jkPurchasePrice)
        val point = json.getInt(this.jkAddedPoint)
        return Pair(price, point)
    }
}
