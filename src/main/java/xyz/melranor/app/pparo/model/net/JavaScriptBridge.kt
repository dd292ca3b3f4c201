/*
 * Exposes two methods to JavaScript running in a WebView. One opens an app screen chosen by a
 * numeric id, and the other passes a purchase request on to the hosting screen. Both work through
 * the Context given at construction.
 */
package xyz.melranor.app.pparo.model.net

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import xyz.melranor.app.pparo.enumerate.JsActivity
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.AppealActivity
import xyz.melranor.app.pparo.ui.activity.DeleteActivity
import xyz.melranor.app.pparo.ui.activity.HelpActivity
import xyz.melranor.app.pparo.ui.activity.InformationActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.activity.RankActivity
import xyz.melranor.app.pparo.ui.activity.SelfProfileActivity
import xyz.melranor.app.pparo.ui.activity.TicketActivity

class JavaScriptBridge(context: Context) {

    private val myContext: Context = context

    @JavascriptInterface
    fun openActivity(callId: Int) {
        when (JsActivity.fromId(callId)) {
            JsActivity.PROFILE -> myContext.startActivity(Intent(myContext, SelfProfileActivity::class.java))
            JsActivity.APPEAL -> myContext.startActivity(Intent(myContext, AppealActivity::class.java))
            JsActivity.RANK -> myContext.startActivity(Intent(myContext, RankActivity::class.java))
            JsActivity.TICKET -> myContext.startActivity(Intent(myContext, TicketActivity::class.java))
            JsActivity.HELP -> myContext.startActivity(Intent(myContext, HelpActivity::class.java))
            JsActivity.COIN -> myContext.startActivity(Intent(myContext, PurchaseActivity::class.java))
            JsActivity.INFO -> myContext.startActivity(Intent(myContext, InformationActivity::class.java))
            JsActivity.DELETE -> myContext.startActivity(Intent(myContext, DeleteActivity::class.java))
            else -> myContext.showToast("不明なIDです")
        }
    }

    @JavascriptInterface
    fun purchaseOf(item: String) {
        (myContext as PurchaseActivity).purchaseOf(item)
    }
}
