/*
 * Shows the sent favorites that a FavoriteClient fetches from the server, with pull-to-refresh,
 * paging when the list is scrolled to its end, and difference updates on every online onResume.
 * favoriteList is the master copy, and adapter.myList is cleared and refilled from it after each
 * normal response. isLoading keeps requests from overlapping, isFullLoaded stops paging, and
 * isAvoidScroll ignores scroll callbacks until an online onResume. Tapping a row posts a browse
 * request, which then opens BrowseProfileActivity or shows a point-shortage dialog that leads to
 * purchase.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.FavoriteSend
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.FavoriteClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.FavoriteSendAdapter

class FavoriteSendFragment : FragmentBase(),
    AdapterView.OnItemClickListener,
    SwipeRefreshLayout.OnRefreshListener,
    AbsListView.OnScrollListener {

    private lateinit var tvEmpty: TextView
    private lateinit var srReload: SwipeRefreshLayout
    private lateinit var lvSend: ListView

    private lateinit var adapter: FavoriteSendAdapter

    /**
     * Master list of loaded entries; the adapter's list is only ever rebuilt as a copy of it.
     */
    private lateinit var favoriteList: ArrayList<FavoriteSend>
    /**
     * Set true before each request and back to false at the end of its callback; callSendFavorite
     * and scroll paging skip while it is true.
     */
    private var isLoading = false
    /**
     * Set when a paging request returns no users or every row fits on screen; cleared only by a
     * fresh load.
     */
    private var isFullLoaded = false
    /**
     * True only between an online onResume and the next onPause.
     */
    var isActive = false
        private set

    /**
     * The cast depends on onAttach having assigned a FavoriteClient to clientBase.
     */
    private val client get() = clientBase as FavoriteClient
    private val loadError = "送信いいねを取得できません"
    private val browseError = "閲覧プロフィールを取得できません"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = FavoriteClient(myApp)
        favoriteList = arrayListOf()
        // The adapter starts empty and is filled only in the load callbacks.
        adapter = FavoriteSendAdapter(myContext, arrayListOf())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvEmpty = view.findViewById(R.id.tvEmptyFvSd)
        srReload = view.findViewById(R.id.srReloadFvSd)
        srReload.setOnRefreshListener(this)
        srReload.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)

        lvSend = view.findViewById(R.id.lvBodyFvSd)
        lvSend.adapter = adapter
        lvSend.onItemClickListener = this
        lvSend.setOnScrollListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Offline resumes return here, so isAvoidScroll stays true and isActive stays false until
        // a later online resume.
        if (isOffline()) return
        callSendFavorite()
        isAvoidScroll = false
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isAvoidScroll = true
        isActive = false
    }

    // SwipeRefreshLayout.OnRefreshListener
    override fun onRefresh() {
        // Pull-to-refresh always does a fresh load, replacing the held list.
        loadSendFavorite(true)
    }

    // AdapterView.OnItemClickListener
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (isOffline()) {
            showOffline()
            return
        }

        // position indexes adapter.myList, which mirrors favoriteList after each load.
        val user = adapter.myList[position]
        showLoading()
        client.pathBrowse.httpPost(client.getBrowseParams(user.target)).responseJson { _, _, result ->
            if (result is Result.Success) {
                val json = result.value.obj()
                if (isResponseNormal(json, browseError)) {
                    // A true result means points ran short, so the profile is not opened.
                    val isPointOut = client.parseConsume(json)
                    // When points run short the profile is not opened, and the dialog's OK leads
                    // to the purchase screen instead; once the fragment has left its activity,
                    // neither is shown.
                    if (isPointOut && activity != null) {
                        val header = getString(R.string.dlg_header_point_short)
                        val ok = getString(R.string.dlg_btn_ok)
                        val data = GeneralDialogData(
                            header,
                            "プロフィール閲覧に必要なポイントが不足しています",
                            R.color.text_caution,
                            ok
                        )
                        showGeneralDialog(data, false, object : GeneralDialog.DialogCallbackListener {
                            override fun onPositiveClicked() { showPurchase() }
                        })
                    } else {
                        val activity = this.activity
                        if (activity != null) {
                            // 独自にインテントを生成して送る
                            val context = this.myContext
                            val intent = Intent(context, BrowseProfileActivity::class.java)
                            val key = getString(R.string.intent_target_id)
                            intent.putExtra(key, user.target)
                            activity.open(intent, true, false)
                        }
                    }
                }
            } else if (result is Result.Failure)
                showServerError(browseError)
            // Runs after success and failure alike, so the loading dialog from showLoading is
            // always closed.
            loading.dismiss()
        }
    }

    // AbsListView.OnScrollListener --------------------------------------------
    private var isAvoidScroll = true
    /**
     * Pages when scrolling changes state while the last row is visible, e.g. with 20 rows
     * lastIndex is 19, and only if no request is running and the end was not reached.
     */
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (isAvoidScroll) return
        val lastIndex = adapter.myList.size - 1
        if (lvSend.lastVisiblePosition == lastIndex
            && !isLoading
            && !isFullLoaded) loadSendFavorite(false)
    }

    override fun onScroll(
        view: AbsListView?,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        if (isAvoidScroll) return
        // When the first row is at the top and every row is visible, the list is treated as
        // complete and no paging request is made.
        if (firstVisibleItem == 0 &&
            visibleItemCount == totalItemCount) isFullLoaded = true
    }
    // ------------------------------------------------------------------------

    fun callSendFavorite() {
        // A first call, or one after the list came back empty, does a full load; otherwise only
        // the difference is fetched.
        if (isLoading) return
        if (favoriteList.isEmpty()) loadSendFavorite(true)
        else loadSendDifference()
    }

    // ********************************* NetworkService ********************************************
    private fun optimizeContentsVisibility() {
        // Called after every response, including failures, so the empty text replaces the list
        // whenever the adapter holds nothing.
        if (adapter.myList.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * isNew true replaces the list from the first page; false appends the next page after the
     * entries already held.
     */
    private fun loadSendFavorite(isNew: Boolean) {
        if (isOffline()) {
            // Stops the refresh spinner, which would otherwise keep spinning because no callback
            // will end it.
            if (srReload.isRefreshing) srReload.isRefreshing = false
            showOffline()
            return
        }

        isLoading = true
        // Either the refresh spinner or the loading dialog is showing, never both; the callback
        // dismisses whichever one it is.
        if (!srReload.isRefreshing) showLoading()
        // Paging sends the targets already held; a fresh load sends none.
        val targets = if (isNew) listOf() // 新着
                           else favoriteList.map { it.target }

        client.pathSendFavorite.httpPost(client.getSendParams(targets)).responseJson { _, _, result ->
            if (result is Result.Success) {
                val json = result.value.obj()
                if (isResponseNormal(json, loadError)) {
                    if (isNew) {
                        // Cleared only after a normal response, so a failed refresh keeps the old
                        // list.
                        favoriteList.clear()
                        isFullLoaded = false
                    }

                    // Targets listed as illegal are removed from the held list before the new
                    // users are appended.
                    val (users, illegal) = client.parseSend(json)
                    if (illegal.isNotEmpty())
                        if (favoriteList.isNotEmpty())
                            favoriteList.removeAll { illegal.contains(it.target) }

                    if (users.isNotEmpty())
                        favoriteList.addAll(users)
                    else if (!isNew) {
                        myContext.showToast("これ以上のいいねはありません")
                        isFullLoaded = true
                    }

                    adapter.myList.clear()
                    adapter.myList.addAll(favoriteList)
                    // A fresh load rebinds the adapter to the ListView; a page only notifies it of
                    // the change.
                    if (isNew) lvSend.adapter = adapter
                        else adapter.notifyDataSetChanged()
                }
            } else if (result is Result.Failure)
                showServerError(loadError)
            optimizeContentsVisibility()
            if (srReload.isRefreshing) srReload.isRefreshing = false
            else loading.dismiss()
            isLoading = false
        }
    }

    /** 送信差分取得 */
    private fun loadSendDifference() {
        if (isOffline()) {
            showOffline()
            return
        }
        isLoading = true
        // Unlike loadSendFavorite, this always shows the loading dialog, because it is never
        // started by the refresh spinner.
        showLoading()
        val targets = favoriteList.map { it.target }
        client.pathSendDiff.httpPost(client.getSendDifferenceParams(targets)).responseJson { _, _, result ->
            if (result is Result.Success) {
                val json = result.value.obj()
                if (isResponseNormal(json, loadError)) {
                    val (inserts, flags, illegal) = client.parseSendDifference(json)

                    if (inserts.isNotEmpty())
                        // Inserts are applied in order, so each index refers to the list as
                        // changed by the earlier ones, e.g. two inserts at index 0 leave the
                        // second one first.
                        for ((index, send) in inserts) favoriteList.add(index, send)
                    if (flags.isNotEmpty())
                        @Suppress("LoopToCallChain")
                        for (send in favoriteList) {
                            // Only targets present in flags have isBoth updated; all other entries
                            // keep their value.
                            val flag = flags[send.target]
                            if (flag != null) send.isBoth = flag
                        }

                    if (illegal.isNotEmpty()) {
                        // Removal comes after the inserts and flag updates, so an entry both
                        // inserted and listed as illegal is removed.
                        favoriteList.removeAll { illegal.contains(it.target) }
                    }

                    adapter.myList.clear()
                    adapter.myList.addAll(favoriteList)
                    adapter.notifyDataSetChanged()
                }
            } else if (result is Result.Failure)
                showServerError(loadError)
            optimizeContentsVisibility()
            loading.dismiss()
            isLoading = false
        }
    }
}
