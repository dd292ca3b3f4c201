/*
 * Robolectric tests of point purchases through AppBilling: the coin page, crediting a Play
 * purchase the test hands in, pending and error results, and recovering a purchase saved before
 * its consume. Under Robolectric the real billing client ends up with a setup error, so the tests
 * call billing.onPurchasesUpdated themselves, and the last test swaps AppBilling's private
 * billingClient for TestPlay by reflection. Test and app share state through preferences: the item
 * id saved before a result, and the JSON list of PurchaseSave records that savedList reads back.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.model.entity.PurchaseSave
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity

class PurchaseTest : AppTestBase() {

    /**
     * The tests rely on getInstance returning the object the activities use, so the swapped client
     * and the fetch flags seen here are theirs.
     */
    private val billing: AppBilling get() = AppBilling.getInstance(app)

    /**
     * Builds a Purchase from Play-style JSON plus a signature; the pending test passes state 4,
     * every other call the default 0.
     */
    private fun playPurchase(sku: String, token: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.$token","packageName":"${app.packageName}","productId":"$sku","purchaseTime":1700000000000,""" +
            """"purchaseState":$state,"purchaseToken":"$token","quantity":1,"acknowledged":false}""", "sig-$token"
    )

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun dialogText(a: AppCompatActivity): String? =
        (a.supportFragmentManager.findFragmentByTag(a.getString(R.string.dlg_tag_general)) as? DialogFragment)
            ?.dialog?.findViewById<TextView>(R.id.tvMsgGenDlg)?.text?.toString()

    private fun savedList() = app.loadPrefAs(app.getString(R.string.purchase_save), "[]")

    private fun openCoinPage(): PurchaseActivity {
        val activity = launch(PurchaseActivity::class.java)
        val web = shadowOf(activity.findViewById<WebView>(R.id.wvBodyPurchase))
        idleUntil { billing.setupError != null && web.lastLoadDataWithBaseURL != null }
        // The page must offer point_550 through the bridge's purchaseOf call.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("purchaseOf('point_550')"))
        return activity
    }

    @Test
    fun buyPoints() {
        val user = registeredUser(points = 100)
        server.state.purchaseRate = 3
        val activity = openCoinPage()
        // The server's rate of 3 is saved to preferences when the page loads.
        assertEquals(3, app.loadPrefAs(app.getString(R.string.rate_id_save), 0))

        // The real library answered BILLING_UNAVAILABLE: unpaid, nothing is bought.
        JavaScriptBridge(activity).purchaseOf("point_550")
        assertTrue(lastToast()!!.startsWith("課金ライブラリの準備が完了していません"))
        assertEquals(100, user.points)

        // Play's result, handed in by the test; the item was saved when the flow began.
        app.savePrefAs(app.getString(R.string.item_id_save), "point_550")
        // Credited as 100 + 550 = 650, and the server records the token with its sku and rate 3.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(playPurchase("point_550", "tok-1")))
        idleUntil { dialogText(activity) != null }
        assertEquals("ご購入ありがとうございます。\n550ポイントが追加されました。", dialogText(activity))
        assertEquals(650, user.points)
        assertEquals(listOf("point_550", 3), server.state.purchases["tok-1"]!!.let { listOf(it.sku, it.rate) })
        // Consume is tried on the real client, which is not connected: the record is kept for a later retry.
        idleUntil { savedList().contains("tok-1") }
        // The failed consume is also reported as an inner error naming the token.
        assertTrue(server.state.innerErrors.any { it.data["fatal"]!!.contains("tok-1の消費に失敗しました") })

        // The same purchase again is not credited twice.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(playPurchase("point_550", "tok-1")))
        // Waiting for fetchingServer to drop means the server round trip for the repeat is over
        // before the points are checked.
        idleUntil { !billing.fetchingServer }
        assertEquals(650, user.points)
    }

    @Test
    fun pendingAndErrorResults() {
        registeredUser()
        openCoinPage()
        app.savePrefAs(app.getString(R.string.item_id_save), "point_100")
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(playPurchase("point_100", "tok-p", 4)))
        // State 4 brings the pending toast, counting one payment.
        assertTrue(lastToast()!!.startsWith("1件のお支払いが保留中です。"))

        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), mutableListOf(playPurchase("point_100", "tok-c")))
        // The error log is sent before onPurchasesUpdated returns, so a log of the cancel would be here too.
        billing.onPurchasesUpdated(result(BillingResponseCode.ERROR), mutableListOf(playPurchase("point_100", "tok-e")))
        // single() requires that only the ERROR result is logged, not the USER_CANCELED one;
        // error_code 6 is BillingResponseCode.ERROR, and all values arrive as strings.
        assertEquals(listOf("point_100", "5", "6"),
            server.state.purchaseErrors.single().data.let { listOf(it["target_item"], it["apply_rate"], it["error_code"]) })
    }

    /** Play as the test sets it: connected, owning [owned], recording what is consumed. */
    private class TestPlay(val owned: Purchase) : BillingClient() {
        val consumed = ArrayList<String>()
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isReady() = true
        override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
        override fun endConnection() {}
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
            // ProductDetails is built through its non-public String constructor by reflection; its
            // product id is the owned purchase's first product.
            val make = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            l.onProductDetailsResponse(ok, mutableListOf(make.newInstance("""{"productId":"${owned.products[0]}","type":"inapp","title":"t","name":"n"}""")))
        }
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
            l.onQueryPurchasesResponse(ok, mutableListOf(owned))
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {
            consumed += p.purchaseToken
            l.onConsumeResponse(ok, p.purchaseToken)
        }
        /**
         * The members below return OK or do nothing.
         */
        override fun isFeatureSupported(f: String) = ok
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams) = ok
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {}
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) {}
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) {}
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) {}
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) {}
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) {}
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) {}
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
        private companion object { val ok: BillingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build() }
    }

    @Test
    fun recoverUnfinishedPurchase() {
        val user = registeredUser(points = 100)
        val owned = playPurchase("point_550", "tok-r")
        // A PurchaseSave with added false and rate 3, holding the owned purchase's order id,
        // token, JSON and signature.
        val record = PurchaseSave(false, "point_550", 3, "payload", "2023/11/14 22:13:20", owned.orderId,
            owned.purchaseToken, owned.originalJson, owned.signature)
        app.savePrefAs(app.getString(R.string.purchase_save), Gson().toJson(listOf(record)))

        // No login bonuses this time, so none are given when Main starts.
        server.state.loginBonuses = emptyList()
        // The real library is not ready: Main's wait, a thread of its own, sees the setup error and ends
        // without calling the check.
        val running = Thread.getAllStackTraces().keys
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val waits = (Thread.getAllStackTraces().keys - running - setOfNotNull(first.get().thdObserve))
            .filter { it.javaClass.name.startsWith("kotlin.concurrent.") }
        idleUntil { waits.none { it.isAlive } }
        // The waits have ended on the setup error with nothing bought.
        assertTrue(billing.setupError != null && server.state.purchases.isEmpty())
        first.pause().stop()

        // The test sets the billing state: Play connected and owning the purchase of the saved record.
        val play = TestPlay(owned)
        // The private field is made accessible so the shared AppBilling uses TestPlay from now on.
        AppBilling::class.java.getDeclaredField("billingClient").run { isAccessible = true; set(billing, play) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The longer timeout covers Main's wait seeing the connection, checking the owned purchase
        // and consuming it.
        idleUntil(15000) { play.consumed.isNotEmpty() }
        assertEquals(listOf("tok-r"), play.consumed)
        // The saved purchase is credited once: 100 + 550 = 650, at the record's rate of 3.
        assertEquals(650, user.points)
        assertEquals(3, server.state.purchases["tok-r"]!!.rate)
        // The record stays in preferences, now flagged added.
        idleUntil { Gson().fromJson(savedList(), Array<PurchaseSave>::class.java).single().added }
        // A check wrongly called by the first wait would have logged by now: the test's Play answers OK.
        assertTrue(server.state.innerErrors.none { it.data["fatal"]!!.startsWith("checkOwnedAndRetryConsume") })
    }
}
