/*
 * Shows a list of Information entries, where each row has a time, a title and a body rendered in
 * an embedded WebView. getView recycles rows through a ViewHolder kept in the view's tag. On every
 * bind it then reconfigures the row's WebView: it enables JavaScript and zoom, and installs a
 * client that refuses navigation to URLs outside Constants.apiRoot. It also registers a
 * JavaScriptBridge under a name taken from string resources. Finally it loads the body with the
 * mime type and encoding passed to the constructor.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.TextView
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.Information
import xyz.melranor.app.pparo.model.net.JavaScriptBridge

class InformationAdapter(private val myContext: Context, private val myMime: String, private val myEncoding: String, val myList: ArrayList<Information>) : BaseAdapter() {
    private val myInflater = LayoutInflater.from(myContext)

    override fun getItem(position: Int): Any = myList[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = myList.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ViewHolder
        if (convertView == null) {
            view = myInflater.inflate(R.layout.row_information, parent,false)
            vh = ViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as ViewHolder
        }

        val data = myList.getOrNull(position)
        if (data != null) {
            vh.tvTime.text = data.time
            vh.tvTitle.text = data.title

            // Settings, client and bridge are applied again on each bind, whether the row was just
            // inflated or recycled.
            vh.wvInfo.settings.javaScriptEnabled = true
            vh.wvInfo.settings.javaScriptCanOpenWindowsAutomatically = false
            vh.wvInfo.settings.setSupportZoom(true)
            vh.wvInfo.settings.builtInZoomControls = true
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            vh.wvInfo.settings.displayZoomControls = false
            vh.wvInfo.settings.blockNetworkImage = false
            vh.wvInfo.settings.loadsImagesAutomatically = true
            // Stops loading of pages outside the API root
            vh.wvInfo.webViewClient = object : WebViewClient() {
                // Returning true cancels the navigation and false lets the WebView load it. So a
                // link beginning with apiRoot opens inside the row, while any other URL is simply
                // not loaded.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    if (request != null) {
                        val url = request.url.toString()
                        if (!url.startsWith(Constants.apiRoot))
                            return true
                    }

                    return false
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url != null && !url.startsWith(Constants.apiRoot))
                        return true

                    return false
                }
            }
            // Scripts in the body reach the bridge through the name from the class_js_bridge
            // string resource.
            vh.wvInfo.addJavascriptInterface(JavaScriptBridge(myContext), myContext.getString(R.string.class_js_bridge))
            // With a null base URL, relative links in the body have no base to resolve against.
            vh.wvInfo.loadDataWithBaseURL(null, data.body, myMime, myEncoding, null)
        }
        return view
    }

    private class ViewHolder(view: View) {
        var tvTime: TextView = view.findViewById(R.id.tvTimeInfo)
        var tvTitle: TextView = view.findViewById(R.id.tvTitleInfo)
        var wvInfo: WebView = view.findViewById(R.id.wvBodyInfo)
    }
}
