/*
 * Shows the rule page in a WebView and records the user's answer on the profile screen below it.
 * The page is set up in onCreate and loaded again on every onResume, with the user id added as a
 * query. Links are kept to paths under Constants.apiRoot. Accept and Deny set the rule checkbox
 * and the register button on MakeProfileActivity, reached through myApp.topActivity, before this
 * screen closes itself.
 */
package xyz.melranor.app.pparo.ui.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.ui.base.ActivityBase

class RuleConfirmActivity : ActivityBase() {

    /**
     * Lazy lookups resolve on first access, so nothing may touch these views before setContentView
     * below.
     */
    private  val wvRule by lazy { findViewById<WebView>(R.id.wvBodyRuleConfirm) }
    private  val btAccept by lazy { findViewById<Button>(R.id.btAcceptRuleConf) }
    private  val btDeny by lazy { findViewById<Button>(R.id.btDenyRuleConf) }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule_confirm)

        // The activity is its own click listener, and onClick tells the buttons apart by view id.
        btAccept.setOnClickListener(this)
        btDeny.setOnClickListener(this)
        // Back closes this screen itself: topActivity stays the screen below, which Accept and
        // Deny update, so the base callback would close that screen instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = close(false)
        })

        // Settings are applied here, before the first loadUrl, which only happens later in
        // onResume.
        wvRule.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            //This will allow the zoom in and zoom out
            setSupportZoom(true)
            builtInZoomControls = true
            //This will hide the zoom button
            displayZoomControls = false
            blockNetworkImage = false
            loadsImagesAutomatically = true
        }
        wvRule.webViewClient = object: WebViewClient() {
            // Every page start, including redirects, shows the loading indicator, and
            // onPageFinished dismisses it.
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                showLoading()
            }
            override fun onPageFinished(webView: WebView?, url: String?) {
                loading.dismiss()
            }
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    val url = request.url.toString()
                    if (!url.startsWith("${Constants.apiRoot}/")) {
                        webView?.stopLoading()
                        return true
                    }
                }
                return false
            }
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                if (url != null) {
                    if (!url.startsWith("${Constants.apiRoot}/")) {
                        webView?.stopLoading()
                        return true
                    }
                }
                return false
            }
        }
    }

    override fun onResume() {

        super.onResume()

        // When offline, the page is not reloaded and whatever the WebView already shows stays.
        if (isOffline()) {
            showOffline()
            return
        }
        wvRule.loadUrl(
            "${Constants.apiRoot}/variousInfo/rule?${clientBase.getUserIdQuery()}")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btAcceptRuleConf -> {

                // Check the rule box and enable registration on the profile screen
                myApp.topActivity?.also {
                    // If the screen below is not MakeProfileActivity, nothing is changed and the
                    // screen just closes.
                    val regAct = it as? MakeProfileActivity
                    if (regAct != null) {
                        regAct.rule.isChecked = true
                        regAct.register.isEnabled = true
                        regAct.register.alpha = 1.0f
                    }
                }
                close(false)
            }
            R.id.btDenyRuleConf -> {

                // Uncheck the rule box and disable registration on the profile screen
                myApp.topActivity?.also {
                    val regAct = it as? MakeProfileActivity
                    if (regAct != null) {
                        regAct.rule.isChecked = false
                        regAct.register.isEnabled = false
                        // The dimmed alpha marks registration as unavailable, and Accept sets it
                        // back to 1.0.
                        regAct.register.alpha = 0.5f
                    }
                }
                close(false)
            }
            else -> super.onClick(v)
        }
    }
}
