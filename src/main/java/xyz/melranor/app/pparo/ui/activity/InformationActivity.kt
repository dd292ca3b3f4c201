/*
 * Lists notices fetched from the server in a ListView and reloads them on every resume and on
 * pull-to-refresh. loadInformation posts the default parameters, replaces the adapter's list with
 * the parsed result, and then switches between the list and an empty-state text. Progress is shown
 * either by the swipe spinner or by the loading indicator, and the callback clears whichever one
 * was started.
 */
package xyz.melranor.app.pparo.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.InformationClient
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.util.InformationAdapter

class InformationActivity : ActivityBase(), SwipeRefreshLayout.OnRefreshListener {

    private val loadError = "お知らせを取得できません"
    /**
     * Set while a request is in flight. Only reloadInformation checks it, so onResume and
     * onRefresh can still start a second request.
     */
    private var isInformationLoading = false

    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackInfo) }
    private val tvEmpty by lazy { findViewById<TextView>(R.id.tvEmptyInfo) }
    private val srReload by lazy { findViewById<SwipeRefreshLayout>(R.id.srReloadInfo) }
    private val lvInfo by lazy { findViewById<ListView>(R.id.lvBodyInfo) }

    private lateinit var adapter: InformationAdapter

    private val client: InformationClient
        get() = clientBase as InformationClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        clientBase = InformationClient(myApp)

        ibBack.setOnClickListener(this)

        srReload.setOnRefreshListener(this)
        // Colors the swipe spinner cycles through.
        srReload.setColorSchemeColors(
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW
        )

        // Starts with an empty list that loadInformation fills; the adapter's myList is the data
        // the ListView shows.
        adapter = InformationAdapter(
            this,
            htmlMimeType,
            htmlEncoding,
            ArrayList()
        )
        lvInfo.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        myApp.topActivity = this

        if (isOffline()) showOffline()
        else loadInformation()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackInfo -> close(true)
            else -> super.onClick(v)
        }
    }

    override fun onRefresh() {
        if (isOffline()) {   // オフライン
            // No request starts here, so the spinner that the pull started has to be stopped by
            // hand.
            srReload.isRefreshing = false
            showOffline()
        } else loadInformation()   // 再取得
    }

    /**
     * Public entry point that skips the call while a load is running, so a second call made before
     * the first reply arrives does nothing.
     */
    fun reloadInformation() {
        if (isInformationLoading) return

        loadInformation()
    }

    private fun loadInformation() {
        isInformationLoading = true
        // During a pull the swipe spinner already shows progress, so the loading indicator is
        // opened only for other loads.
        if (!srReload.isRefreshing) showLoading()
        client.pathDefault.httpPost(client.getDefaultParams())
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {   // 正常
                        result.value.obj().run {
                            // When the response check fails, the current entries are kept. On
                            // success they are replaced wholesale, and notifyDataSetChanged makes
                            // the ListView redraw.
                            if (isResponseNormal(this, loadError)) client.parseInformation(this).also { list ->
                                adapter.myList.clear()
                                adapter.myList.addAll(list)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                    is Result.Failure -> { // エラー
                        // A network or server failure also leaves the previous entries on screen.
                        showServerError(loadError)
                    }
                }
                optimizeContentsVisibility()
                // Clears whichever indicator was started: a pull ends its spinner, and any other
                // load dismisses the loading indicator.
                if (srReload.isRefreshing) srReload.isRefreshing = false
                else loading.dismiss()
                // Reset only inside the callback, so reloadInformation stays blocked until the
                // reply or the failure arrives.
                isInformationLoading = false
            }
    }

    /**
     * With zero entries the refresh layout is hidden and tvEmpty is shown; with one or more
     * entries it is the other way round.
     */
    private fun optimizeContentsVisibility() {
        if (adapter.myList.size > 0) {
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

}
