/*
 * Shows the point-purchase page in a WebView and connects the page's script to in-app billing.
 * onCreate fetches the URL prefixes that may open inside the WebView, then sets up the WebView
 * client and the JavaScriptBridge; onResume reloads the page HTML and rate id each time the screen
 * returns. The shared AppBilling instance reports results through onSuccess, onPending and
 * onFailure, and it only reaches this screen between onStart and onStop, where the listener is set
 * and cleared. For each successful purchase, the add-point endpoint is called, and the purchase is
 * passed to queryConsumeAsync only after the server reports added points.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.AppBilling
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.entity.PurchaseSave
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase

/**
 * ポイント購入ページをWebViewで表示し、課金処理を行う画面。
 */
class PurchaseActivity : ActivityBase(), AppBilling.BillingListener
{
    // Assigned in onCreate, which runs before onStart, onResume and onStop read it.
    private lateinit var billing: AppBilling
    private val pageError = "ポイント購入ページを取得できません"
    // Lazy view lookups resolve only after setContentView in onCreate has run.
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackPurchase) }
    private val wvPurchase: WebView by lazy { findViewById(R.id.wvBodyPurchase) }

    //アプリ内WebViewで表示するURLの一覧（サーバから取得する）。
    private val externalUrl = ArrayList<String>()

    //画面初期化。決済ブリッジ、戻るボタン、WebViewの設定を行う。
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        billing = AppBilling.getInstance(myApp)
        billing.prepareToBilling()
        ibBack.setOnClickListener(this)
        // This request is asynchronous, so externalUrl stays empty until the response arrives;
        // until then isOuterTo treats every URL outside Constants.apiRoot as outer.
        billing.purchaseClient.pathExternalUrl.httpGet(billing.purchaseClient.getPageParams()).responseJson {
                _, _, result ->
            when (result)
            {
                is Result.Success ->
                {
                    // The body is read as a JSON array of strings, and each string becomes a
                    // prefix that isOuterTo checks through isUnder.
                    val array = result.value.array()
                    for (i in 0 until array.length())
                    {
                        externalUrl.add(array.getString(i))
                    }
                }
                is Result.Failure -> showServerError(pageError)
            }
        }
        // JavaScript has to be enabled for the page to call the bridge registered below.
        wvPurchase.settings.apply()
        {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }
        wvPurchase.webViewClient = object: WebViewClient()
        {
            // Returning true stops the WebView from loading the URL and hands it to another app
            // through ACTION_VIEW; returning false keeps it in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
            {
                request?.let {
                    if (isOuterTo(it.url.toString()))
                    {
                        view?.context?.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(it.url.toString()))
                        )
                        return true
                    }
                }
                return false
            }

            // The older string-based overload applies the same isOuterTo rule, so both callback
            // forms route links the same way.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String? ): Boolean
            {
                if (url != null && isOuterTo(url))
                {
                    view?.context?.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                    return true
                }
                return false
            }
        }
        // The page script reaches this activity through the bridge under the name held in a string
        // resource; purchaseOf is the public entry it can use.
        wvPurchase.addJavascriptInterface(
            JavaScriptBridge(this), getString(R.string.class_js_bridge)
        )
    }

    //Activity開始時にBilling結果を受け取るリスナーを設定する。
    override fun onStart()
    {
        super.onStart()
        // The listener is attached only while the activity is started, so billing results that
        // arrive while it is stopped are not delivered here.
        billing.myListener = this
    }

    //復帰時に最新のポイント購入ページをサーバから再取得する。
    override fun onResume()
    {
        super.onResume()
        myApp.topActivity = this
        // When offline, the notice is shown and the reload is skipped, so the WebView keeps
        // whatever it showed before.
        if (isOffline())
        {
            showOffline()
            return
        }
        billing.prepareToBilling()
        showLoading()
        // The response carries both the page HTML and the rate id; the rate id is kept on billing
        // and also saved to preferences under a key from a string resource.
        billing.purchaseClient.pathCoin.httpPost(billing.purchaseClient.getPageParams()).responseJson {
                _, _, result ->
            when (result)
            {
                is Result.Success ->
                {
                    val json = result.value.obj()
                    isResponseNormal(json, pageError)
                    val (content, rateId) = billing.purchaseClient.parseCoinPage(json)
                    billing.rateId = rateId
                    myApp.savePrefAs(getString(R.string.rate_id_save), rateId)
                    if (content != null)
                    {
                        // The HTML is loaded as data taken from the JSON response; when
                        // parseCoinPage yields null content, the previous page stays on screen.
                        wvPurchase.loadDataWithBaseURL(
                            null, content, htmlMimeType, htmlEncoding, null
                        )
                    }
                }
                is Result.Failure -> showServerError(pageError)
            }
            // This sits after the when block, so the loading dialog is dismissed on both success
            // and failure.
            loading.dismiss()
        }
    }

    //Activity停止時にリスナー参照を外す。
    override fun onStop()
    {
        super.onStop()
        billing.myListener = null
    }

    //戻るボタンを処理する。
    override fun onClick(v: View?)
    {
        when (v?.id)
        {
            R.id.ibBackPurchase -> close(true)
            else -> super.onClick(v)
        }
    }

    //Google Play課金の購入成功を受け取り、サーバへポイント追加を依頼する。
    override fun onSuccess(saveList: List<PurchaseSave>)
    {
        // An empty list returns before fetchingServer is touched.
        if (saveList.isEmpty())
        {
            return
        }
        // fetchingServer lives on the shared billing object and makes a second onSuccess return
        // while a batch is in progress.
        if (billing.fetchingServer)
        {
            return
        }
        billing.fetchingServer = true
        val msg = "onSuccess"
        var totalPoint = 0
        // Only the first paid item in this batch gets the firstOnly marker. For example, a user
        // who is not yet a purchaser buys two items: the first event carries the marker and the
        // second carries null.
        var isFirst = !myApp.mySelf.purchaser
        // The dialog check below needs nowCnt to have reached saveList.size. With 3 items,
        // lastIndex is 2, so the dialog needs nowCnt to be 3.
        var nowCnt = 0
        //購入ごとにサーバへポイント追加を依頼する。
        saveList.forEach { s ->
            nowCnt++
            if (s.item.isNotEmpty() && s.orderId != null && s.token != null && s.time != null)
            {
                billing.purchaseClient.pathAddPoint.httpPost(billing.purchaseClient.getAddPointParams(s)).responseJson {
                        _, _, result ->
                    when (result)
                    {
                        is Result.Success ->
                        {
                            val json = result.value.obj()
                            if (isResponseNormal(json))
                            {
                                val (paid, added) = billing.purchaseClient.parseAddPoint(json)
                                // Any added > 0 marks the purchase as added and passes it on for
                                // consumption, even when paid is 0; paid > 0 also triggers the
                                // purchase event and adds to the total.
                                if (added > 0)
                                {
                                    if (paid > 0)
                                    {
                                        var firstOnly: String? = null
                                        if (isFirst)
                                        {
                                            firstOnly = "huogit"
                                            isFirst = false
                                        }
                                        myApp.adjustSendPurchaseEvent("j233py", firstOnly, "5uvak0", paid.toDouble())
                                        // totalPoint and isFirst are locals captured by every
                                        // callback, so they accumulate across the whole batch.
                                        totalPoint += added
                                        if (saveList.lastIndex < nowCnt)
                                        {
                                            var msg =
                                                "ご購入ありがとうございます。\n${totalPoint}" +
                                                        "ポイントが追加されました。"
                                            var txt = myApp.getString(R.string.dlg_btn_ok)
                                            val data = GeneralDialogData(
                                                "ポイント購入", msg, R.color.text_general, txt
                                            )
                                            showGeneralDialog(data)
                                        }
                                    }
                                    // The purchase is flagged and passed to queryConsumeAsync only
                                    // after the server confirms points were added.
                                    s.added = true
                                    billing.queryConsumeAsync(s, msg)
                                }
                                else
                                {
                                    var txt = "ポイントを追加できませんでした"
                                    showToast(txt)
                                    txt = "$msg - 追加ポイントが不明です"
                                    billing.failedAddPoint(s, txt)
                                }
                            }
                            else
                            {
                                var txt = "ポイント追加レスポンスが不正です"
                                showToast(txt)
                                txt = "$msg - $txt"
                                billing.failedAddPoint(s, txt)
                            }
                        }
                        is Result.Failure ->
                        {
                            showServerError()
                            val txt = "$msg - ポイント追加サーバエラーです"
                            billing.failedAddPoint(s, txt)
                        }
                    }
                    // The flag is cleared when this request's response has been handled, whichever
                    // branch ran.
                    billing.fetchingServer = false
                }
            }
            else
            {
                val txt = "$msg - キャンセルまたは想定外のエラーです。"
                billing.failedAddPoint(s, txt)
                billing.fetchingServer = false
            }
        }
    }

    //保留中の購入を通知し、各購入をpendingSaveへ渡す。
    override fun onPending(pendingList: List<PurchaseSave>)
    {
        // An empty list shows nothing and calls nothing.
        if (pendingList.isNotEmpty())
        {
            val txt =
                "${pendingList.size}件のお支払いが保留中です。" +
                "ポイント追加はお支払い完了後に実施されます。"
            showToast(txt, true)
            pendingList.forEach { s -> billing.pendingSave(s, "onPending") }
        }
    }

    //課金エラーを利用者へ表示する。
    override fun onFailure(reason: String?)
    {
        // A null reason produces no toast.
        if (reason != null)
        {
            showToast(reason)
        }
    }

    //選択されたポイント商品の購入フローを開始する。
    fun purchaseOf(item: String)
    {
        if (isOffline())
        {
            showOffline()
            return
        }
        // While billing is not ready, setupError decides the outcome. Non-blank text retries
        // prepareToBilling and shows that text, blank text shows the generic message, and null
        // skips the toast; the method returns in every case.
        if (!billing.isReady)
        {
            billing.setupError?.run {
                val txt: String
                if (isNotBlank())
                {
                    txt = "課金ライブラリの準備が完了していません\n$this"
                    billing.prepareToBilling()
                }
                else
                {
                    txt = "課金ライブラリの準備が完了していません"
                }
                // The qualified receiver is needed because, inside run, this refers to the
                // setupError string.
                this@PurchaseActivity.showToast(txt)
            }
            return
        }
        billing.beginPurchaseOf(this, item)
    }

    //WebView内リンクを外部ブラウザで開くかを判定する。
    private fun isOuterTo(url: String): Boolean
    {
        // URLs under apiRoot always stay inside the WebView. Other URLs count as outer when
        // externalUrl is empty, or when no prefix in it matches. For example, with the list
        // ["x/pay"], the URL "x/pay/a" stays inside and "x/other" opens outside.
        return !isUnder(url, Constants.apiRoot) && (
            externalUrl.size > 0 && externalUrl.firstOrNull { isUnder(url, it) } == null ||
            externalUrl.size == 0
        )
    }

    //URLが指定されたURLの配下にあるかを判定する。
    private fun isUnder(url: String, base: String): Boolean
    {
        // An empty base matches nothing, and any URL not starting with base is rejected.
        if (base.isEmpty() || !url.startsWith(base))
        {
            return false
        }
        // An exact match, or a base ending in "/", already marks a path boundary.
        if (url.length == base.length || base.endsWith("/"))
        {
            return true
        }
        // Otherwise the next character must be a boundary. For example, base "x/pay" accepts
        // "x/pay?id=1" and "x/pay#t" but rejects "x/payment".
        return url[base.length] in "/?#"
    }
}
