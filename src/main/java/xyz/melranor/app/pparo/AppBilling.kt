/*
 * Wraps the Google Play Billing client in a process-wide singleton that connects to the service,
 * loads sellable product IDs from the app server and their details from Play, starts purchases and
 * reports results to a BillingListener. prepareToBilling builds the client and connects;
 * onBillingSetupFinished then fetches the SKU list over HTTP and queries product details, and
 * beginPurchaseOf can find a product only after that. Purchase results arrive in
 * onPurchasesUpdated. Records that could not be consumed or credited are appended as PurchaseSave
 * JSON in shared preferences, and checkOwnedAndRetryConsume later matches them against Play's
 * owned purchases, adding points on the server before consuming. writeUnexpected posts diagnostic
 * text to the server throughout.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.text.format.DateFormat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ConnectionState.CLOSED
import com.android.billingclient.api.BillingClient.ConnectionState.CONNECTED
import com.android.billingclient.api.BillingClient.ConnectionState.CONNECTING
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread
import me.mattak.moment.Moment
import xyz.melranor.app.pparo.model.entity.PurchaseSave
import xyz.melranor.app.pparo.model.net.PurchaseClient

/**
 * The private constructor forces creation through getInstance. The one object is registered both
 * as the connection-state listener and as the purchases-updated listener of the client it builds.
 */
@Suppress("MemberVisibilityCanBePrivate", "SameParameterValue", "unused")
class AppBilling private constructor(private val myApp: AppCommon)
    : BillingClientStateListener, PurchasesUpdatedListener
{

    // Singleton内部メンバ変数
    private lateinit var billingClient: BillingClient
    // Filled only by queryItemDetailsAsync and searched by beginPurchaseOf. It is first assigned
    // in init() during connectToService, so touching it before prepareToBilling throws
    // UninitializedPropertyAccessException.
    private lateinit var myItemDetails: MutableList<ProductDetails>
    // Created anew by init() on every connect. writeUnexpected needs it, so any logging before the
    // first connect throws like the other lateinit fields.
    lateinit var purchaseClient: PurchaseClient
        private set

    // Singletonメンバ関数＆メンバ変数
    companion object {
        /**
         * Volatile, so the unlocked read at the start of getInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var instance: AppBilling? = null

        /**
         * The application argument is used only by the call that creates the instance; later calls
         * return the existing object whatever they pass.
         */
        fun getInstance(application: AppCommon): AppBilling {
            return instance?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                instance?: AppBilling(application).also { instance = it }
            }
        }
    }

    // メンバ変数
    var item: String? = null                     // 購入対象の商品ID
        // Only beginPurchaseOf assigns it. When it is null, for example after the process
        // restarts, onPurchasesUpdated falls back to the ID saved in preferences.
        private set
    // Set from outside. onPurchasesUpdated falls back to the saved preference, defaulting to 5,
    // and sends the error log only while this is non-null.
    var rateId: Int? = null                      // 購入対象の価格段階ID
    // Every notification uses a safe call, so with no listener set, outcomes are dropped silently.
    var myListener: BillingListener? = null      // エラー等情報の通知先リスナー
    // A non-blank value makes isReady false. It is cleared by clear() and by a successful SKU
    // fetch or details query.
    var setupError: String? = null               // 購入処理準備エラーメッセージ
        private set
    // Holds the text of the latest failed purchase step; it stays set until clear() runs on the
    // next connect.
    var purchaseError: String? = null            // 購入処理エラーメッセージ
        private set
    // In this class it is only reset, by clear().
    var fetchingServer: Boolean = false          // 別処理をサーバー通信待ち

    // Milliseconds to wait before reconnecting after the service drops.
    private val retryWait: Long = 5000           // 課金処理失敗時のリトライ時間
    // Milliseconds the reconciliation loop is meant to pause between point-add requests.
    private val addPointWait: Long = 2000        // ポイント通知時のディレイ時間

    // Once non-empty, later connects skip the server SKU request and only query details again if
    // none are loaded.
    var purchaseItems: ArrayList<String> = ArrayList()
        private set

    // 状態の初期化
    fun clear() {
        // Runs from init() on every connect, so errors left by an earlier session don't keep
        // isReady false.
        setupError = null
        purchaseError = null
        fetchingServer = false
    }

    // クライアントの状態を取得(0:DISCONNECTED,1:CONNECTING,2:CONNECTED,3:CLOSED)
    fun state(): Int {
        // Needs billingClient built by prepareToBilling; before that the lateinit access throws.
        return billingClient.connectionState
    }

    // 外部向け準備モードステータス(サービス接続済を判断条件)
    val isReady: Boolean
        get() = state() == CONNECTED && (setupError.isNullOrBlank())

    // 課金サービス利用準備開始
    fun prepareToBilling() {
        // A client that has reached CLOSED after endConnection cannot be reused, so a new one is
        // built. Pending one-time purchases are enabled so that PENDING states can reach
        // onPurchasesUpdated.
        if (!::billingClient.isInitialized || state() == CLOSED) {
            billingClient = BillingClient.newBuilder(myApp.applicationContext)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build()
        }
        // Reconnects or reloads data even when the existing client was kept.
        connectToService()
    }

    // 購入実行処理
    fun beginPurchaseOf(owner: Activity, item: String) {
        // Kept in memory and in preferences so onPurchasesUpdated can still match the purchase if
        // the process was restarted while the Play dialog was open.
        this.item = item
        // 購入対象のアイテムIDをSharedPreferenceに保存
        myApp.savePrefAs(myApp.getString(R.string.item_id_save), item)
        // Finds nothing when details haven't loaded yet or the ID wasn't in the server list, and
        // then the else branch reports the failure.
        val productDetail = myItemDetails.firstOrNull { it.productId == item }
        if (productDetail != null) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetail)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            // Only starts the Play flow. Its outcome arrives later in onPurchasesUpdated; a non-OK
            // code here means the flow never opened.
            val responseCode = billingClient.launchBillingFlow(owner, billingFlowParams)
            if (responseCode.responseCode != BillingResponseCode.OK) {
                purchaseError = processingByErrorCode(responseCode, "beginPurchaseOf")
                myListener?.onFailure(purchaseError)
            }
        } else {
            // Recorded as purchaseError and reported to both the server log and the listener.
            val reason = "購入対象のアイテム詳細が見つかりません"
            purchaseError = reason
            writeUnexpected("beginPurchaseOf - $reason")
            myListener?.onFailure(reason)
        }
    }

    // 未消費アイテムが本当に未所有か祈りつつ、消費トライ
    @Suppress("DuplicatedCode")
    fun checkOwnedAndRetryConsume() {
        // Requires CONNECTED with no setupError; otherwise it only logs and returns without
        // querying.
        if (!isReady) {
            writeUnexpected("checkOwnedAndRetryConsume - 課金ライブラリの準備が完了していません")
            return
        }

        // Only one-time (INAPP) purchases are reconciled.
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        // The callback runs later; every step below works on the owned purchases Play returns.
        billingClient.queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                writeUnexpected("checkOwnedAndRetryConsume - " +
                        "所持アイテムリストを取得できません[ CODE=${result.responseCode} ]")
                return@queryPurchasesAsync
            }

            // With nothing owned, nothing awaits consumption, so the saved retry list is reset to
            // an empty JSON array.
            if (purchases.isEmpty()) {
                // 未完了購入情報が無ければ終了
                myApp.savePrefAs(myApp.getString(R.string.purchase_save), "[]")
                return@queryPurchasesAsync
            }

            val gson = Gson()
            val proxyList = ArrayList<PurchaseSave>()
            val savedString = myApp.loadPrefAs(myApp.getString(R.string.purchase_save), "[]")
            try {
                // On malformed JSON the error is logged and proxyList stays empty, so every owned
                // purchase is treated as unmatched below.
                proxyList.addAll(gson.fromJson(savedString, Array<PurchaseSave>::class.java).asList())
            } catch (je: JsonSyntaxException) {
                writeUnexpected("checkOwnedAndRetryConsume - GSONエラー[ ${je.message?: "none"} ]")
            }

            // 有効な購入情報を保存・消費用情報リストへ追加
            val consumeItems = ArrayList<PurchaseSave>()
            // PURCHASED entries are queued for crediting or consuming; PENDING and UNSPECIFIED
            // entries are only logged.
            for (aPurchase in purchases) {
                when (aPurchase.purchaseState) {
                    PURCHASED -> {
                        // 未消費の既購入アイテムに対する消費処理
                        val orderId = aPurchase.orderId
                        val token = aPurchase.purchaseToken
                        val timestamp = aPurchase.purchaseTime
                        val receipt = aPurchase.originalJson
                        val signature = aPurchase.signature

                        // ポイント追加処理未達のレシートだったのか探す(ポイント未達レシートは加えて遅延処理)
                        var theItemShouldOwned = true
                        // Matches by purchase token. A match keeps the saved item, rate, payload
                        // and added flag, and refreshes orderId, time, receipt and signature from
                        // Play.
                        for (clone in proxyList) {
                            if (token == clone.token) {
                                // Accepted only if Play lists the saved item among the purchase's
                                // products; otherwise the mismatch is logged and the scan goes on.
                                val productId = getItemId(aPurchase, clone.item, "checkOwnedAndRetryConsume")
                                if (productId != null) {
                                    clone.item = productId
                                    clone.orderId = orderId
                                    clone.token = token
                                    clone.time = dateTimeFrom(timestamp)
                                    clone.receipt = receipt
                                    clone.signature = signature
                                    consumeItems.add(clone)
                                    theItemShouldOwned = false
                                    break
                                }
                            }
                        }

                        // When no saved record matched, a fresh record with added=false is built
                        // from the first product ID, so it takes the server point-add path below.
                        if (theItemShouldOwned) {
                            // ポイント未達の判定からの所有（本来あり得ない）
                            val purchases = aPurchase.products
                            purchases.firstOrNull()?.let { sku ->
                                val aItem = PurchaseSave(
                                    false, item = sku, time = dateTimeFrom(timestamp),
                                    orderId = orderId, token = token, receipt = receipt, signature = signature,
                                    rate = 5, payload = randomPayloadString()
                                )
                                consumeItems.add(aItem)
                            }
                        }
                    }
                    // Pending purchases are neither saved nor consumed here.
                    PENDING -> {
                        // 未完了表示
                        writeUnexpected("checkOwnedAndRetryConsume - " +
                                "${aPurchase.orderId}/${aPurchase.purchaseToken}は保留中です")
                    }
                    // Unspecified state is only logged.
                    UNSPECIFIED_STATE -> {
                        // 謎エラー
                        writeUnexpected("checkOwnedAndRetryConsume - " +
                                "${aPurchase.orderId}/${aPurchase.purchaseToken}は課金ステータスが不明です")
                    }
                }
            }

            // 各所有アイテムに個別に消費処理
            if (consumeItems.isNotEmpty()) {
                // True when the user is not yet a purchaser. Only the first successful point grant
                // in this run passes the non-null ffm value to the event call.
                var firstThankYou = !myApp.mySelf.purchaser
                // Collects each processed record. Every callback rewrites the saved preference
                // with this list, so stored content becomes the records handled so far.
                val finishConsumeList = ArrayList<PurchaseSave>()

                // Records already credited are only consumed; the others are credited on the
                // server first.
                consumeItems.forEach { itemToConsume ->
                    if (itemToConsume.added) {
                        // ポイント加算が完了済み
                        itemToConsume.token?.let { token ->
                            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                            // A failed consume is only logged; the record is still added to the
                            // finished list with added=true.
                            billingClient.consumeAsync(consumeParams) { aResult, purchaseToken ->
                                if (aResult.responseCode != BillingResponseCode.OK) {
                                    writeUnexpected("checkOwnedAndRetryConsume - " +
                                            "${purchaseToken}の消費に失敗しました[ ${aResult.debugMessage} ]")
                                }
                                finishConsumeList.add(itemToConsume)
                                val savingInfo = gson.toJson(finishConsumeList)
                                myApp.savePrefAs(myApp.getString(R.string.purchase_save), savingInfo)
                            }
                        }
                    } else {
                        // ポイント加算前
                        val addPointPathUrl = purchaseClient.pathAddPoint
                        // Built from the whole record, including token, receipt and signature.
                        val addPointParameter = purchaseClient.getAddPointParams(itemToConsume)
                        val addRequest = addPointPathUrl.httpPost(addPointParameter)
                        // The response is handled asynchronously; the loop does not wait for it
                        // before moving on.
                        addRequest.responseJson { _, _, aResult ->
                            if (aResult is Result.Success) {
                                val json = aResult.value.obj()
                                // A response whose success flag is false is logged and not
                                // consumed.
                                if (json.getBoolean("success")) {
                                    // parseAddPoint yields the points just added and the resulting
                                    // total.
                                    val (pointAdded, totalPoint) = purchaseClient.parseAddPoint(json)
                                    // Consumption happens only when the total is positive.
                                    // Example: added 0, total 120 sends no event but consumes;
                                    // added 100, total 0 does neither.
                                    if (totalPoint > 0) {
                                        if (pointAdded > 0) {
                                            // Only the first grant gets the non-null value,
                                            // because the flag is flipped right away.
                                            val ffm = if (firstThankYou) {
                                                firstThankYou = false
                                                "huogit"
                                            } else null
                                            // The added points are passed as a Double.
                                            myApp.adjustSendPurchaseEvent("j233py", ffm, "5uvak0", pointAdded.toDouble())
                                        }
                                        // Marked credited before consuming, so if the consume
                                        // fails the saved record sends the next run to the
                                        // consume-only path.
                                        itemToConsume.added = true
                                        itemToConsume.token?.let { token ->
                                            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                                            billingClient.consumeAsync(consumeParams) { cResult, purchaseToken ->
                                                if (cResult.responseCode != BillingResponseCode.OK) {
                                                    writeUnexpected("checkOwnedAndRetryConsume - " +
                                                            "${purchaseToken}の消費に失敗しました[ ${cResult.debugMessage} ]")
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    writeUnexpected("checkOwnedAndRetryConsume - " +
                                            "コイン追加レスポンスが不正です")
                                }
                            } else if (aResult is Result.Failure) {
                                writeUnexpected("checkOwnedAndRetryConsume - " +
                                        "コイン追加サーバエラーです")
                            }

                            // Every response path reaches here, server failures included, so the
                            // record is saved with whatever added value it now has.
                            finishConsumeList.add(itemToConsume)
                            val savingInfo = gson.toJson(finishConsumeList)
                            myApp.savePrefAs(myApp.getString(R.string.purchase_save), savingInfo)
                        }

                        // ポイント通知間のディレイ
                        Thread.sleep(addPointWait)

                    }
                }
            }
        }
    }

    // 購入アイテムの消費処理(失敗時は保存データへ追加)
    fun queryConsumeAsync(save: PurchaseSave, timing: String) {
        // A record without a token cannot be consumed and is saved for later.
        save.token?.let { token ->
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
            // On failure the record is appended to the saved list so checkOwnedAndRetryConsume can
            // retry it.
            billingClient.consumeAsync(consumeParams) { result, purchaseToken ->
                if (result.responseCode != BillingResponseCode.OK) {
                    addPurchaseElement(save)
                    writeUnexpected("$timing - " +
                            "${purchaseToken}の消費に失敗しました[ ${result.debugMessage} ]")
                }
            }
        } ?: run {
            // Saved for later and logged.
            addPurchaseElement(save)
            writeUnexpected("$timing - アイテムトークンが不明です")
        }
    }

    // ポイント追加に失敗
    fun failedAddPoint(save: PurchaseSave, fatal: String) {
        // Saves the record unchanged so a later reconciliation can request the points again.
        addPurchaseElement(save)
        writeUnexpected(fatal)
    }

    // 購入保留
    fun pendingSave(save: PurchaseSave, timing: String) {
        // Pending purchases are kept for reconciliation once Play reports them as purchased.
        addPurchaseElement(save)
        writeUnexpected("$timing - ${save.orderId}/${save.token}は保留中です")
    }

    // 課金機能終了
    fun endToBilling() {
        // Only a connected client is ended; a client that is still connecting is left alone.
        if (billingClient.connectionState == CONNECTED) {
            billingClient.endConnection()
        }
    }

    // クライアント側のサービス切断でリトライ
    override fun onBillingServiceDisconnected() {
        // Waits retryWait (5000 ms) on a background thread, then reconnects on the UI thread. With
        // no top activity the reconnect is skipped.
        thread {
            // バックグラウンドスレッド
            Thread.sleep(retryWait)
            myApp.topActivity?.runOnUiThread {
                // 表示スレッドで処理
                connectToService()
            }
        }
    }

    // クライアント側のサービス接続完了(準備完了)
    override fun onBillingSetupFinished(response: BillingResult) {
        // Success loads SKUs and details. isReady can already be true before details arrive, since
        // it checks only connection and setupError.
        if (response.responseCode == BillingResponseCode.OK) {
            getProductItemData("onBillingSetupFinished")
        } else {
            // A failed setup leaves setupError set, so isReady stays false.
            setupError = processingByErrorCode(response, "onBillingSetupFinished")
        }
    }

    // 購入完了時のリトライ可能情報を格納したカスタムリスナーで情報を通知
    interface BillingListener {
        /**
         * Default empty bodies let implementers override only the callbacks they need.
         */
        fun onFailure(reason: String?) {}
        /**
         * Receives the records for purchases confirmed as PURCHASED in one update.
         */
        fun onSuccess(saveList: List<PurchaseSave>) {}
        /**
         * Receives the records for purchases still awaiting payment.
         */
        fun onPending(pendingList: List<PurchaseSave>) {}
    }

    // 購入決済アクションの結果通知
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Falls back to the saved product ID, or "unknown", which matches no purchase in
        // getItemId.
        val productCode = item?: myApp.loadPrefAs(myApp.getString(R.string.item_id_save), "unknown")
        // Falls back to the saved rate, defaulting to 5.
        val rateCode = rateId?: myApp.loadPrefAs(myApp.getString(R.string.rate_id_save), 5)

        if (result.responseCode == BillingResponseCode.OK) {

            // An OK with no purchases is reported as a failure; the block below then does nothing
            // for an empty or null list.
            if ((purchases?: emptyList()).isEmpty()){
                // Listに要素が含まれないにもかかわらずOK
                val reason = "購入結果情報が見つかりません"
                purchaseError = reason
                writeUnexpected("onPurchasesUpdated - $reason")
                myListener?.onFailure(reason)
            }

            // Purchases are sorted into confirmed and pending batches, each reported once after
            // the loop.
            purchases?.let {
                // 購入処理が終わって成功した場合は所持が完了しているか消化中となる
                val savingItems = ArrayList<PurchaseSave>()
                val pendingItems = ArrayList<PurchaseSave>()
                it.forEach { aPurchase ->
                    when (aPurchase.purchaseState) {
                        PURCHASED -> {
                            // getItemId keeps only purchases that include the product being
                            // bought; others are logged and dropped.
                            getItemId(aPurchase, productCode, "onPurchasesUpdated/Purchased")?.let { productId ->
                                val aItem = PurchaseSave(
                                    false, item = productId, rate = rateCode, payload = randomPayloadString(),
                                    time = dateTimeFrom(aPurchase.purchaseTime),
                                    orderId = aPurchase.orderId, token = aPurchase.purchaseToken,
                                    receipt = aPurchase.originalJson, signature = aPurchase.signature
                                )
                                savingItems.add(aItem)
                            }
                        }
                        // Pending purchases get the same record shape as confirmed ones and go to
                        // onPending.
                        PENDING -> {
                            getItemId(aPurchase, productCode, "onPurchasesUpdated/Pending")?.let { productId ->
                                val aItem = PurchaseSave(
                                    false, item = productId, rate = rateCode, payload = randomPayloadString(),
                                    time = dateTimeFrom(aPurchase.purchaseTime),
                                    orderId = aPurchase.orderId, token = aPurchase.purchaseToken,
                                    receipt = aPurchase.originalJson, signature = aPurchase.signature
                                )
                                pendingItems.add(aItem)
                            }
                        }
                        // Unknown-state purchases trigger a failure callback for each one.
                        UNSPECIFIED_STATE -> {
                            val reason = "課金ステータスが不明です"
                            myListener?.onFailure(reason)
                            writeUnexpected("onPurchasesUpdated - " +
                                    "${aPurchase.orderId}/${aPurchase.purchaseToken}は課金ステータスが不明です")
                        }
                    }
                }

                // BillingListenerのコールバック
                if (savingItems.isNotEmpty()) myListener?.onSuccess(savingItems)
                // Each non-empty batch is delivered in one call.
                if (pendingItems.isNotEmpty()) myListener?.onPending(pendingItems)
            }

        } else {
            // For USER_CANCELED processingByErrorCode returns null, so the listener gets
            // onFailure(null).
            purchaseError = processingByErrorCode(result, "onPurchasesUpdated")
            myListener?.onFailure(purchaseError)

            // 購入失敗時(キャンセル以外)のエラーログ収集処理
            if (result.responseCode > BillingResponseCode.OK &&
                result.responseCode != BillingResponseCode.USER_CANCELED &&
                rateId != null
            ) {
                // Safe to force-unwrap: the condition above already required rateId non-null.
                val status = rateId!!
                // Only purchases included in the failed result are logged; a null list sends
                // nothing.
                purchases?.forEach { aPurchase ->
                    // 購入処理失敗時の情報ログを採取
                    getItemId(aPurchase, productCode, "onPurchasesUpdated/Error")?.let { productId ->
                        val errorLogUrl = purchaseClient.pathError
                        val errorLogParams = purchaseClient.getErrorParams(productId, status, result.responseCode)
                        val logRequest = errorLogUrl.httpPost(errorLogParams)
                        // The response is not read.
                        logRequest.responseJson()
                    }
                }
            }

        }

    }

    // Runs on every connect: it resets error state, empties loaded details and creates a new
    // PurchaseClient.
    private fun init() {
        clear()
        myItemDetails = ArrayList()
        purchaseClient = PurchaseClient(myApp)
    }

    // 課金ライブラリサービス(Google Play)に接続
    private fun connectToService(): Boolean {
        // DISCONNECTED and CLOSED fall through to startConnection.
        when (state()) {
            CONNECTING -> {
                // 接続中は何もせず終了
                return false
            }
            CONNECTED -> {
                // init() empties the details, and getProductItemData queries them again using the
                // kept SKU list.
                init()
                // すでに接続済ならばItemデータのロードのみで終了
                getProductItemData("connectToService")
                return false
            }
        }

        // 上記以外の状態では接続を開始
        init()
        // The outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient.startConnection(this)
        // True only when a connection attempt started; the callers shown ignore it.
        return true
    }

    // URLパスとパラメータをマージし、サーバーからアプリ用SKUリストを取得
    private fun getProductItemData(timing: String = "getProductItemData") {
        // The SKU list is fetched from the server at most once while non-empty; later calls only
        // query details again if none are loaded.
        if (purchaseItems.isEmpty()) {
            val pathSkuUrl = purchaseClient.pathItemSku
            val pathSkuParams = purchaseClient.getItemSkuParams()
            val skuRequest = pathSkuUrl.httpPost(pathSkuParams)
            skuRequest.responseJson { _, _, result ->
                if (result is Result.Success) {
                    val json = result.value.array()
                    purchaseItems = purchaseClient.parseItemSku(json)
                    // The test product ID is appended to every successfully fetched list.
                    purchaseItems.add("android.test.purchased")
                    // Cleared before the details query, which can set it again.
                    setupError = null
                    queryItemDetailsAsync(purchaseItems)
                } else if (result is Result.Failure) {
                    val reason = "アイテムSKUリストの取得に失敗しました"
                    setupError = reason
                    writeUnexpected("$timing - $reason")
                }
            }
        } else {
            // Only queries again when the earlier query left no details.
            if (myItemDetails.isEmpty()) {
                queryItemDetailsAsync(purchaseItems)
            }
        }
    }

    // アプリ用SKUから詳細を取得し、ItemDetailsに保存
    private fun queryItemDetailsAsync(itemList: List<String>) {
        // One INAPP product entry per ID.
        val products = ArrayList<QueryProductDetailsParams.Product>()
        itemList.forEach {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            products.add(product)
        }

        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        // The callback replaces the stored details; beginPurchaseOf sees them only after it runs.
        billingClient.queryProductDetailsAsync(params) { result, productDetailsList ->
            if (result.responseCode == BillingResponseCode.OK) {
                // An OK with no details sets setupError, which keeps isReady false.
                if (productDetailsList.isNotEmpty()) {
                    setupError = null
                    myItemDetails.clear()
                    // The field now refers to the library's list rather than the one created in
                    // init().
                    myItemDetails = productDetailsList
                } else {
                    val reason = "アイテム詳細が見つかりません"
                    setupError = reason
                    writeUnexpected("queryItemDetailsAsync - $reason")
                }
            } else {
                // NG
                setupError = processingByErrorCode(result, "queryItemDetailsAsync")
            }
        }
    }

    // 購入情報から該当アイテムのIDの可能性があるものを抽出
    private fun getItemId(item: Purchase, targetId: String?, timing: String?): String? {
        // A purchase with no product IDs yields null.
        if (item.products.size == 0) {
            if (timing != null) writeUnexpected("$timing - アイテムIDが不明です")
        } else {
            // Example: products ["coin_100"] with target "coin_100" returns it; target "coin_500"
            // or null logs and returns null.
            if (item.products.contains(targetId)) {
                return targetId
            }
            // Logs only when a timing label is given.
            if (timing != null) writeUnexpected("$timing - 対象のアイテムIDが見つかりません[ $targetId ]")
        }
        return null
    }

    // CODEからメッセージを調整し、ロギング処理
    private fun processingByErrorCode(error: BillingResult, timing: String): String? {
        // Codes not listed below, such as OK, log an empty message with the debug text and return
        // null.
        var logMessage = ""
        var errorMessage: String? = null
        when (error.responseCode) {
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                logMessage = "リクエストされた機能は、現在のデバイスのPlayストアではサポートされていません"
                errorMessage = logMessage
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                logMessage = "アイテムがすでに所有されているため、購入に失敗しました"
                errorMessage = logMessage
            }
            BillingResponseCode.ITEM_NOT_OWNED -> {
                logMessage = "アイテムが所有されていないため、消費に失敗しました"
                errorMessage = logMessage
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                logMessage = "Playストアサービスは現在接続されていません-潜在的に一時的な状態です"
                errorMessage = logMessage
            }
            BillingResponseCode.SERVICE_UNAVAILABLE -> {
                logMessage = "現在、サービスをご利用いただけません"
                errorMessage = logMessage
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                logMessage = "請求APIバージョンは、要求されたタイプではサポートされていません"
                errorMessage = logMessage
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                logMessage = "ご希望の商品はご購入いただけません"
                errorMessage = logMessage
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                logMessage = "APIに無効な引数が提供されました"
                errorMessage = logMessage
            }
            BillingResponseCode.ERROR -> {
                logMessage = "APIアクション中に致命的なエラーが発生しました"
                errorMessage = logMessage
            }
            // Cancellation is logged but returns null, so callers report no message to the user.
            BillingResponseCode.USER_CANCELED -> {
                logMessage = "ユーザーがダイアログを押し返すかキャンセルしました"
                // アプリ側へは返さない
            }
            BillingResponseCode.NETWORK_ERROR -> {
                logMessage = "操作中にネットワークエラーが発生しました"
                errorMessage = logMessage
            }
        }
        // Every call posts a log, cancellation included.
        writeUnexpected("$timing - $logMessage[ ${error.debugMessage} ]")
        return errorMessage
    }

    private fun randomPayloadString(): String {
        // A new random UUID for each record built.
        return UUID.randomUUID().toString()
    }

    private fun dateTimeFrom(epoch: Long): String {
        // Epoch milliseconds above 0 are formatted in the device's default time zone; 0 or less
        // falls back to the current time.
        return if (epoch > 0) {
            val timestamp = Date(epoch)
            DateFormat.format("yyyy/MM/dd HH:mm:ss", timestamp).toString()
        } else {
            Moment().format("yyyy/MM/dd HH:mm:ss")
        }
    }

    // サーバーへ処理状態を送信
    internal fun writeUnexpected(fatal: String) {
        // Fire-and-forget: the request is sent and its response ignored.
        val errorLogUrl = purchaseClient.pathInnerError
        val errorLogParams = purchaseClient.getInnerErrorParams(fatal)
        val logRequest = errorLogUrl.httpPost(errorLogParams)
        logRequest.responseJson { _, _, _ ->
            // no callback
        }
    }

    // 保存データへ購入情報を追加(Gsonで直列化)
    private fun addPurchaseElement(proxy: PurchaseSave) {
        // Read-modify-write append. A parse failure starts from an empty list, so the old content
        // is overwritten with just the new record.
        val gson = Gson()
        val proxyList = ArrayList<PurchaseSave>()
        val savedString = myApp.loadPrefAs(myApp.getString(R.string.purchase_save), "[]")
        try {
            proxyList.addAll(gson.fromJson(savedString, Array<PurchaseSave>::class.java).asList())
        } catch (je: JsonSyntaxException) {
            writeUnexpected("addPurchaseElement - GSONエラー(${je.message?: "none"})")
        }
        proxyList.add(proxy)
        val savingInfo = gson.toJson(proxyList)
        myApp.savePrefAs(myApp.getString(R.string.purchase_save), savingInfo)
    }

}
