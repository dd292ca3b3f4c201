/*
 * Shows the policy page from the API root in a WebView, with the user id query appended. A loading
 * indicator is shown when each page starts and dismissed when it finishes. Navigation is limited
 * to URLs under the API root. The page is loaded again on every resume unless the device is
 * offline.
 */
package xyz.melranor.app.pparo.ui.activity

import android.annotation.SuppressLint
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

class PolicyActivity : ActivityBase() {
    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackPolicy) }
    private val wvPolicy by lazy { findViewById<WebView>(R.id.wvBodyPolicy) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)

        ibBack.setOnClickListener(this)

        // JavaScript is on but cannot open windows by itself. Pinch zoom works without on-screen
        // controls, and images load automatically.
        wvPolicy.settings.also {
            it.javaScriptEnabled = true
            it.javaScriptCanOpenWindowsAutomatically = false
            it.setSupportZoom(true)
            it.builtInZoomControls = true
            it.displayZoomControls = false
            it.blockNetworkImage = false
            it.loadsImagesAutomatically = true
        }
        wvPolicy.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading.dismiss()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request falls through to false, so the WebView handles it.
                request?.let {
                    val url = it.url.toString()
                    // Any URL not under apiRoot is stopped and not loaded (true), which keeps the
                    // view on pages under the API root. Returning false still lets the WebView
                    // handle allowed URLs itself.
                    if(!url.startsWith("${Constants.apiRoot}/") && view != null) {
                        view.stopLoading()
                        return true
                    }
                }
                return false
            }

            // Older platform versions call this String overload instead, so the same prefix rule
            // is applied here as well.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null url or view is never blocked, so false is returned.
                if(url != null && !url.startsWith("${Constants.apiRoot}/") && view != null) {
                    view.stopLoading()
                    return true
                }
                return false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this
        if(isOffline()) {
            showOffline()
        } else {
            // Because this load runs in onResume, coming back to the activity reloads the page
            // each time.
            wvPolicy.loadUrl("${Constants.apiRoot}/variousInfo/policy?${clientBase.getUserIdQuery()}")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackPolicy -> {
                close(true)
            }
            else -> super.onClick(v)
        }
    }
}
