/*
 * Shows the user's page as server-built HTML in a WebView inside a pull-to-refresh layout, using
 * the PageClient created in onAttach. onViewCreated binds the views, asynchronously fetches the
 * list of URL prefixes that stay inside the WebView, and shows any HTML already cached in
 * pageCode. onResume, onRefresh and reloadPageCode all lead to loadPageCode, which posts the
 * request, loads the returned HTML, may queue a popup on MainActivity, clears whichever progress
 * indicator it used and then checks for an in-app update. isPageCodeLoading and IsShowLoading
 * decide which indicator is used and whether a reload may start.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.MyLog
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.PopupDialogData
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import xyz.melranor.app.pparo.model.net.PageClient
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase

/**
 * マイページ表示画面に対して Fragment の機能を拡張するクラス。
 */
class MypageFragment : FragmentBase(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * IsShowLoading lives in the companion, so every instance shares it. Setting it to false skips
     * the loading dialog for one load that is not a pull refresh, because the end of that load
     * sets it back to true.
     */
    companion object {
        /** ロード中ダイアログを表示するかどうかのフラグ。 */
        var IsShowLoading = true
    }

    /** マイページ取得失敗時のエラーメッセージ */
    private val pageError = "マイページを取得できません"
    /** 外部ブラウザで開かずに表示する URL リスト */
    private val externalUrl = ArrayList<String>()
    /** マイページ取得中フラグ。マイページ取得中は true */
    private var isPageCodeLoading = false
    /** リフレッシュ用のビューバインダー */
    private lateinit var srReload : SwipeRefreshLayout
    /** マイページ表示用の WebView バインダー */
    private lateinit var wvMypage : WebView
    /** マイページ表示用の HTML ソースコード */
    private var pageCode : String? = null

    /** ページ取得用のネットワーククライアント。 */
    private val client: PageClient get() = clientBase as PageClient

    /**
     * clientBase must be set here, before onViewCreated runs, because the client getter casts
     * clientBase to PageClient on every access.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = PageClient(myApp)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mypage, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // リソースIDに対してUIをバインド
        srReload = view.findViewById(R.id.srReloadMypage)
        // A pull gesture calls onRefresh on this fragment, which reloads without showing the
        // loading dialog because the spinner is already visible.
        srReload.setOnRefreshListener(this)
        srReload.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        // 外部ブラウザで開かない URL を取得する
        client.pathExternalUrl.httpGet(client.getPageParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // The response must be a JSON array of strings, and each one becomes a prefix
                    // for isOuterTo. Until this async reply arrives, only URLs under the API root
                    // stay in the WebView. Each new view appends the list again, but duplicate
                    // prefixes do not change isOuterTo's result.
                    val extUrl = result.value.array()
                    for (i in 0 until extUrl.length())
                        externalUrl.add(extUrl.getString(i))
                }
                is Result.Failure -> showServerError(pageError)
            }
        }
        // マイページを表示
        wvMypage = view.findViewById(R.id.wvBodyMypage)
        with (wvMypage.settings) {
            // HTML文書の表示に必要な設定
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            // ピンチイン・アウトで表示倍率を変更
            setSupportZoom(true)
            builtInZoomControls = true
            // 画面右に表示されるズームボタンを消す
            @Suppress("DEPRECATION")
            displayZoomControls = false
            // 画像表示の最適化・初期設定
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }
        wvMypage.webViewClient = object : WebViewClient() {
            // Android バージョンが API 24 以上の場合に応答
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true cancels the WebView load after the URL is handed to another app
                // through ACTION_VIEW. Returning false lets the WebView load it itself. A null
                // request always stays in the WebView.
                if (request != null && request.url.toString().isOuterTo()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    webView?.context?.startActivity(intent)
                    return true
                }
                return false
            }
            // Android バージョンが API 24 より前の場合に応答
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // Works the same way for older callers: a null url gives false, so the WebView
                // handles it.
                if (url?.isOuterTo() == true) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    webView?.context?.startActivity(intent)
                    return true
                }
                return false
            }
        }
        // JavaScript からの呼び出しに応答するクラスをセットする
        wvMypage.addJavascriptInterface(JavaScriptBridge(myContext), getString(R.string.class_js_bridge))
        // HTMLビューにデータをロードする
        if (pageCode != null)
            // pageCode outlives a recreated view, so the last fetched HTML appears at once.
            // onResume then fetches a fresh copy.
            wvMypage.loadDataWithBaseURL(null, pageCode!!, htmlMimeType, htmlEncoding, null)
    }

    /**
     * Each resume registers this fragment as the app's top fragment before it reloads. When
     * offline it returns without calling showOffline, unlike loadPageCode.
     */
    override fun onResume() {
        super.onResume()
        // トップ画面を Top Fragment に設定する。
        myApp.topFragment = this
        // ネットワークが接続されていなければ、処理を中断する。
        if (isOffline()) return
        // コーディングされた HTMLソースコードをロードする。
        loadPageCode()
    }

    override fun onRefresh() {
        loadPageCode()
    }

    /**
     * ページを再読込する。
     */
    fun reloadPageCode() {
        // This skips a second request while one is pending. onRefresh and onResume do not check
        // this flag.
        if (isPageCodeLoading) return
        loadPageCode()
    }

    /**
     * コーディングされたページの HTML ソースコードをロードする。
     */
    private fun loadPageCode() {
        // オフラインであるかどうか判定
        if (isOffline()) {
            // The spinner is stopped so it does not keep spinning while offline. isPageCodeLoading
            // stays unchanged because no request starts.
            if (srReload.isRefreshing)
                srReload.isRefreshing = false
            showOffline()
            return
        }
        // マイページのHTMLソースコードを取得する。
        isPageCodeLoading = true
        // The dialog is shown only when no pull spinner is active and IsShowLoading allows it. The
        // choice made here is undone in the same way at the end of the callback.
        if (!srReload.isRefreshing && IsShowLoading)
            showLoading()
        client.pathMypage.httpPost(client.getPageParams()).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // 取得した JSON文字列をパースして JSONオブジェクトに変換する。
                    val json = result.value.obj()
                    // いつも通りの応答であれば、マイページを取得する（そうでなければ何も適用しない）。
                    val (htmlBody, popup) = if (isResponseNormal(json, pageError)) client.parseMyPage(json) else Pair(null, null)
                    // 取得した HTML ソースコードを WebView にロードする。
                    if (htmlBody != null) {
                        // The HTML is stored only when isResponseNormal accepts the reply and
                        // parseMyPage returns a body. Otherwise the page shown earlier stays as it
                        // is.
                        pageCode = htmlBody
                        wvMypage.loadDataWithBaseURL(null, htmlBody, htmlMimeType, htmlEncoding, null)
                    }
                    // ポップアップ用のスレッドを実行する
                    if (popup != null) {
                        val myActivity = activity
                        if (myActivity is MainActivity) {
                            // A popup is queued only if the host is MainActivity and its popupShow
                            // is true. popupShow is then cleared, observation is switched off and
                            // the observer thread is interrupted before the popup, with an OK
                            // button, is added and shown.
                            if (myActivity.popupShow) {
                                myActivity.isObservable = false
                                myActivity.popupShow = false
                                myActivity.thdObserve?.interrupt()
                                myActivity.popupList.add(
                                    PopupDialogData(popup, getString(R.string.dlg_btn_ok))
                                )
                                myActivity.showPopup()
                            }
                        }
                    }
                }
                is Result.Failure -> showServerError(pageError)
            }
            // This runs after success and failure alike. If a pull started the load, the spinner
            // stops. Otherwise the dialog shown at 172 is dismissed, or, if it was suppressed,
            // IsShowLoading is set back to true. A pull made while IsShowLoading is false leaves
            // it false.
            if (srReload.isRefreshing)
                srReload.isRefreshing = false
            else
                if (IsShowLoading) loading.dismiss() else IsShowLoading = true
            // The flag is cleared only here, so reloadPageCode can start a new request once this
            // reply has been handled.
            isPageCodeLoading = false
            // マイアプリの更新を判定する
            checkMyUpdate()
        }
    }

    /**
     * 与えられた URL が内部 URL か外部 URL かを判定する。
     * @receiver 判定対象の URL
     * @return API ルートまたは許可リストの URL で始まるなら false, そうでなければ true
     */
    private fun String.isOuterTo(): Boolean {
        // Returns true when the URL should open outside the app. For API root R, "R/page" stays
        // inside, but "R" with no trailing slash counts as outside. When the list is empty, only
        // URLs under the API root stay inside.
        return !this.startsWith("${Constants.apiRoot}/") && !(externalUrl.size > 0 && externalUrl.any { s -> this.startsWith(s) })
    }

    /**
     * マイアプリの更新を確認する。
     */
    private fun checkMyUpdate() {
        // アプリケーションコンテキストを与えてアップデートマネージャを生成
        val appUpdateManager = AppUpdateManagerFactory.create(myApp.applicationContext)
        // アップデート可能な情報を取得
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // The lookup is async, and with no failure listener attached, a failed lookup does
        // nothing. Nothing happens unless an immediate update is allowed.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            // 即時アップデートが許可されているか確認
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // アップデートの状態を確認
                when (appUpdateInfo.updateAvailability()) {
                    // The flow needs the app's current top activity, and it is skipped when there
                    // is none.
                    UpdateAvailability.UPDATE_AVAILABLE -> {
                        // アップデート情報があれば、アップデートのフローを開始
                        val options = AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                        val activity: Activity? = myApp.topActivity
                        if (activity != null) appUpdateManager.startUpdateFlow(appUpdateInfo, activity, options)
                    }
                    // Resumes an immediate update that had already started, again only when a top
                    // activity exists.
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        // アップデートが中断され、この処理が実行された場合、インストールを再開する
                        val options = AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                        val activity: Activity? = myApp.topActivity
                        if (activity != null) appUpdateManager.startUpdateFlow(appUpdateInfo, activity, options)
                    }
                    else -> MyLog.e("UPDATE", "In-App Updateを開始できません")
                }
            }
        }
    }
}
