/*
 * Shows the help page. On every resume it posts the page parameters to the help path, reads the
 * HTML out of the JSON reply and renders it in a WebView. Link taps load inside the WebView only
 * for URLs under the API root, and a JavaScript bridge is exposed to the page. When offline it
 * calls showOffline and does not fetch.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import xyz.melranor.app.pparo.model.net.PageClient
import xyz.melranor.app.pparo.ui.base.ActivityBase

class HelpActivity : ActivityBase() {

    /**
     * Message passed both to the response check and to the server-error handler when the help page
     * can't be obtained.
     */
    private val pageError = "ヘルプページを取得できません"

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackHelp) }
    private val wvHelp by lazy { findViewById<WebView>(R.id.wvBodyHelp) }

    /**
     * Only valid after onCreate has assigned a PageClient to clientBase.
     */
    private val client: PageClient
        get() = clientBase as PageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        clientBase = PageClient(myApp)

        ibBack.setOnClickListener(this)

        // JavaScript is enabled so the loaded page's scripts run and can call the bridge added
        // below, while script-opened windows stay disabled.
        wvHelp.settings.javaScriptEnabled = true
        wvHelp.settings.javaScriptCanOpenWindowsAutomatically = false
        wvHelp.settings.setSupportZoom(true)
        // Pinch zoom works through the built-in controls, but their on-screen buttons stay hidden.
        wvHelp.settings.builtInZoomControls = true
        wvHelp.settings.displayZoomControls = false
        wvHelp.settings.blockNetworkImage = false
        wvHelp.settings.loadsImagesAutomatically = true
        // APIルート外のURLは読み込みを止める
        wvHelp.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request returns false, so the WebView handles the load itself.
                val target = request?.url?.toString() ?: return false
                // Returning true cancels the load, so a link under Constants.apiRoot opens in this
                // WebView and any other link does nothing.
                return !target.startsWith(Constants.apiRoot)
            }

            // Older Android versions call this String overload instead, so it repeats the same
            // rule.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val target = url ?: return false
                return !target.startsWith(Constants.apiRoot)
            }
        }
        // Page scripts reach JavaScriptBridge under the name held in R.string.class_js_bridge, and
        // the bridge is given this activity.
        wvHelp.addJavascriptInterface(JavaScriptBridge(this), getString(R.string.class_js_bridge))
    }

    override fun onResume() {
        super.onResume()
        // Recorded as topActivity so that Back closes this screen.
        myApp.topActivity = this

        if (isOffline()) showOffline()
        else {
            showLoading()
            // Runs on every resume, so coming back to this screen fetches the page again.
            client.pathHelp.httpPost(client.getPageParams())
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {   // 正常
                            result.value.obj().run {
                                isResponseNormal(this, pageError)
                                // A null page code loads an empty string, which leaves a blank
                                // page.
                                client.parsePageCode(this).also { code ->
                                    wvHelp.loadDataWithBaseURL(
                                        null,
                                        code ?: "",
                                        htmlMimeType,
                                        htmlEncoding,
                                        null
                                    )
                                }
                            }
                        }
                        is Result.Failure -> showServerError(pageError)   // エラー
                    }
                    // Runs after both success and failure, closing the indicator opened by
                    // showLoading.
                    loading.dismiss()
                }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackHelp -> close(true)
            else -> super.onClick(v)
        }
    }
}
