/*
 * Shows a commercial information page from the API server in a WebView and keeps its navigation
 * under the API root. Each time the screen resumes, it registers itself as the app's top activity,
 * checks connectivity and loads the page. The WebViewClient shows the loading indicator while each
 * page loads and cancels links that leave the root.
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

class CommerceActivity : ActivityBase() {

    /**
     * Both views are lazy, so they are looked up on first use; that first use has to come after
     * setContentView in onCreate.
     */
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackCmce) }
    private val wvCommerce: WebView by lazy { findViewById(R.id.wvBodyCmce) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commerce)

        ibBack.setOnClickListener(this)

        wvCommerce.settings.apply {
            javaScriptEnabled = true            // 画面内でのJavaScript有効化
            javaScriptCanOpenWindowsAutomatically = false
            setSupportZoom(true)                // 画面のズーム可
            builtInZoomControls = true
            displayZoomControls = false
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }

        wvCommerce.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // This is paired with the dismiss in onPageFinished, so the indicator stays up
                // from the start of each page load until that load ends.
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading.dismiss()
            }

            // This older string callback and the request-based overload below apply the same
            // prefix rule for different platform versions, so a change to one must be made in
            // both.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // Only a URL under the API root is allowed; its query does not count.
                    if (!url.startsWith("${Constants.apiRoot}/")) {
                        // A link outside the API root is stopped, and returning true keeps the
                        // WebView from loading it.
                        view?.stopLoading()
                        return true
                    }
                }
                // A null URL, or one under the root, returns false, and the WebView then loads it
                // itself.
                return false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request != null) {
                    val url = request.url.toString()
                    if (!url.startsWith("${Constants.apiRoot}/")) {
                        view?.stopLoading()
                        return true
                    }
                }
                return false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this

        if (isOffline()) {
            showOffline()
            return
        }

        // This runs on every resume, so coming back to the screen reloads the page. The query text
        // from clientBase follows the "?" directly. When offline, the early return leaves the
        // WebView showing whatever it had before.
        wvCommerce.loadUrl(Constants.apiRoot + "/variousInfo/commercial?" + clientBase.getUserIdQuery())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackCmce -> close(true)
            else -> super.onClick(v)
        }
    }
}
