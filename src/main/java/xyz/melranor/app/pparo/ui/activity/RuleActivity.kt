/*
 * Shows the terms of use in a WebView that stays confined to pages under Constants.apiRoot.
 * onCreate sets the WebView settings and a WebViewClient that opens the loading indicator when a
 * page starts and dismisses it when the page finishes. Both overloads of shouldOverrideUrlLoading
 * apply the same prefix check: the WebResourceRequest form and the deprecated String form.
 * onResume loads the rule page with the user-id query from clientBase, but only when the device is
 * online.
 */
package xyz.melranor.app.pparo.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.ui.base.ActivityBase

/**
 * 利用規約画面
 */
internal class RuleActivity : ActivityBase() {

    /** レイアウト：ImageButton：戻る */
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackRule) }
    /** レイアウト：WebView：本文 */
    private val wvRule: WebView by lazy { findViewById(R.id.wvBodyRule) }

    /**
     * The settings and the client are installed here, before the first loadUrl in onResume, so
     * JavaScript, zoom and URL filtering already apply to the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule)

        // コールバック登録
        ibBack.setOnClickListener(this)

        // WebView
        wvRule.settings.run {
            // JavaScriptを有効
            javaScriptEnabled = true

            // 新規ウィンドウ禁止
            javaScriptCanOpenWindowsAutomatically = false

            // ズーム有効
            setSupportZoom(true)

            // ズーム設定可能
            builtInZoomControls = true

            // ズーム倍率変更不可
            displayZoomControls = false

            // 画像読み込み有効
            blockNetworkImage = false

            // 画像読み込み自動有効
            loadsImagesAutomatically = true
        }

        // コールバック登録
        wvRule.webViewClient = object : WebViewClient() {
            // ページ取得開始
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each page start is paired with dismissal in onPageFinished.
                showLoading()
            }

            // ページ取得終了
            override fun onPageFinished(view: WebView?, url: String?) {
                loading.dismiss()
            }

            // URLロード
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load the URL itself; a URL outside
                // Constants.apiRoot is stopped, and returning true keeps it from loading.
                request?.let {

                    // 対象のURL判定
                    val url = it.url.toString()

                    // Only a URL under the apiRoot passes, not one that merely contains its text.
                    if (!url.startsWith(prefix = "${Constants.apiRoot}/")) {
                        // The slash after apiRoot is part of the check. With apiRoot R,
                        // "R/variousInfo" is allowed but "Rx/page" is blocked.
                        view?.stopLoading()
                        return true
                    }
                }

                // A null request also reaches this line, so the WebView handles it normally.
                return false
            }

            // URLロード
            @Suppress("DEPRECATION")
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 対象のURL判定
                if (url?.startsWith("${Constants.apiRoot}/") == false) {
                    // If url is null, the safe call yields null and `null == false` is false, so a
                    // null URL is not blocked and reaches the return of false below.
                    view?.stopLoading()
                    return true
                }

                return false
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // トップ画面設定
        this.myApp.topActivity = this

        // オンライン確認
        if (isOffline()) {
            // Offline, nothing is loaded and the WebView keeps whatever it showed before.
            showOffline()
            return
        }

        // ユーザ利用規約表示
        wvRule.loadUrl("${Constants.apiRoot}/variousInfo/rule?${clientBase.getUserIdQuery()}")
    }

    /**
     * The back button calls close(true). Any other view id goes to the base class handler.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ibBackRule ->
                this.close(true)
            else ->
                super.onClick(v)
        }
    }
}
