/*
 * Shows the company information page from the API server in a WebView. The screen reloads the page
 * whenever it resumes, keeps every followed link under the API root, and closes from its back
 * button. Loading starts in onResume, and the WebViewClient then ties the loading indicator to
 * each page's start and finish.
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

class CompanyActivity : ActivityBase() {

    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackComp) }
    private val wvCompany: WebView by lazy { findViewById(R.id.wvBodyComp) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lazy views below are first touched.
        setContentView(R.layout.activity_company)

        ibBack.setOnClickListener(this)

        wvCompany.settings.apply {
            javaScriptEnabled = true            // 画面内でのJavaScript有効化
            javaScriptCanOpenWindowsAutomatically = false
            setSupportZoom(true)                // 画面のズーム可
            builtInZoomControls = true
            displayZoomControls = false
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }

        wvCompany.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The dismiss in onPageFinished closes this indicator once the page is done.
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading.dismiss()
            }

            // The WebView calls this overload on older platforms. The request overload below
            // applies the same check, so the two must stay in step.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // Only a URL under the API root passes; a foreign URL that merely contains it
                    // does not.
                    if (!url.startsWith("${Constants.apiRoot}/")) {
                        // Returning true keeps the WebView from loading the stopped link.
                        view?.stopLoading()
                        return true
                    }
                }
                // Null URLs and URLs under the root return false, so the WebView loads them
                // normally.
                return false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request != null) {
                    val url = request.url.toString()
                    // With root R, "R/variousInfo/x" passes. "Rx/page" fails because the required
                    // slash is missing, and it is stopped.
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

        // This runs on each resume, so the page reloads after the screen regains focus. The
        // offline branch above skips it, and the old page content stays.
        wvCompany.loadUrl(Constants.apiRoot + "/variousInfo/company?" + clientBase.getUserIdQuery())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackComp -> close(true)
            else -> super.onClick(v)
        }
    }
}
