/*
 * Displays the users who left footprints in a pull-to-refresh ListView and keeps it in sync with
 * the server through three POST requests made with Fuel. A full load replaces the list. A paging
 * load sends the IDs already held and appends what comes back. A difference load inserts new
 * entries at positions the server gives. Every path edits ftptList first and then copies it into
 * the adapter's own list. The isFtptUserLoading, isFullLoaded and isAvoidScroll flags decide when
 * scrolling may request another page, and tapping a row asks the server to consume points before
 * the profile opens.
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
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.model.entity.Footprint
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.FootprintClient
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.FootprintAdapter

class FootprintFragment : FragmentBase(), AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Valid only after onAttach has stored a FootprintClient in clientBase; the cast fails if
     * another client type is there.
     */
    private val client: FootprintClient
        get() = clientBase as FootprintClient

    private lateinit var tvEmpty: TextView

    private lateinit var srReload: SwipeRefreshLayout

    private lateinit var lvFootprint: ListView

    /**
     * Set when a paging request returns nothing or when the whole list fits on screen, and cleared
     * only by a successful full load; while true, scrolling to the end requests nothing.
     */
    private var isFullLoaded: Boolean = false

    /**
     * True from the start of a full, paging or difference request until its callback finishes. It
     * blocks paging from scroll and reloadFootprintUser, but not a swipe refresh.
     */
    private var isFtptUserLoading: Boolean = false

    /**
     * Starts true, and stays true while paused or after an offline onResume, so scroll callbacks
     * in those states are ignored.
     */
    private var isAvoidScroll = true

    /**
     * Readable by other code; true only between an online onResume and the next onPause.
     */
    var isActive: Boolean = false
        private set

    /**
     * Owned by this fragment; the adapter's myList is a separate copy refilled from it after each
     * request.
     */
    lateinit private var ftptList: ArrayList<Footprint>

    lateinit private var adapter: FootprintAdapter

    private val loadError = "足跡を付けたユーザーを取得できません"
    private val browseError = "閲覧プロフィールを取得できません"

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Each attach starts with a new client, an empty list and an empty adapter, so the
        // following onResume performs a full load.
        clientBase = FootprintClient(myApp)

        ftptList = ArrayList()

        adapter = FootprintAdapter(myContext, ArrayList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_chat_footprint,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvEmpty = view.findViewById(R.id.tvEmptyFtpt)

        srReload = view.findViewById(R.id.srReloadFtpt)
        srReload.setOnRefreshListener(this)
        srReload.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)

        lvFootprint = view.findViewById(R.id.lvBodyFtpt)
        lvFootprint.adapter = adapter
        lvFootprint.onItemClickListener = this
        lvFootprint.setOnScrollListener(this)
    }

    override fun onResume() {
        super.onResume()
        // When offline nothing is loaded and isAvoidScroll stays set, so paging remains disabled
        // until a later online resume.
        if (isOffline())
            showOffline()
        else {
            // An empty list gets a full load; otherwise only the difference is requested, so
            // existing rows are updated rather than replaced.
            if (ftptList.isEmpty())
                loadFootprintUser(true)
            else
                loadDifference()

            isAvoidScroll = false
            isActive = true
        }
    }

    override fun onPause() {
        super.onPause()

        isAvoidScroll = true
        isActive = false
    }

    override fun onRefresh() {
        // Runs even while another request is in flight, since isFtptUserLoading is not checked
        // here.
        loadFootprintUser(true)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (isOffline()) {
            showOffline()
            return
        }

        // The position indexes the adapter's copy, which is what the ListView shows.
        val footprint = adapter.myList[position]

        showLoading()
        client.pathConsume.httpPost(client.getConsumeParams(footprint.target))
                .responseJson({ _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, browseError)) {

                                // A false result opens the profile; a true result is treated as a
                                // point shortage and shows the dialog instead.
                                if (!client.parseConsume(json)) {
                                    // The response arrives asynchronously and the fragment may be
                                    // detached by then, so the activity is checked before the new
                                    // screen is started.
                                    val activity = activity
                                    if (activity != null) {
                                        val intent = Intent(myContext, BrowseProfileActivity::class.java)
                                        intent.putExtra(getString(R.string.intent_target_id), footprint.target)
                                        activity.open(intent, true, false)
                                    }
                                } else if (activity != null) {
                                    val data = GeneralDialogData(
                                            getString(R.string.dlg_header_point_short),
                                            "プロフィール閲覧に必要なポイントが不足しています", R.color.text_caution, getString(R.string.dlg_btn_ok))

                                    // The positive button leads on to showPurchase.
                                    showGeneralDialog(data, false, object : GeneralDialog.DialogCallbackListener {
                                        override fun onPositiveClicked() {
                                            showPurchase()
                                        }
                                    })
                                }
                            }
                        }
                        is Result.Failure -> {
                            showServerError(browseError)
                        }
                    }

                    // Dismissed after both success and failure, pairing with showLoading before
                    // the request.
                    loading.dismiss()
                })
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        // Paging runs only when the last visible position is the last adapter index (for example,
        // 20 rows with lastVisiblePosition 19), no request is running and the end has not been
        // reached.
        if (isAvoidScroll)
            return

        // 末尾まで表示されたら続きを読み込む
        if (lvFootprint.lastVisiblePosition == adapter.myList.size - 1 &&
                !isFtptUserLoading &&
                !isFullLoaded) {
            loadFootprintUser(false)
        }
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int,
                          totalItemCount: Int) {
        if (isAvoidScroll)
            return

        // True when the first row is at the top and every item is on screen, which includes an
        // empty list where all three values are 0; with nothing off screen, scrolling stops
        // requesting pages.
        if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
            isFullLoaded = true
        }
    }

    /**
     * Does nothing while a request is running; otherwise it chooses a full or difference load the
     * same way onResume does.
     */
    fun reloadFootprintUser() {
        if (isFtptUserLoading)
            return

        if (ftptList.isEmpty())
            loadFootprintUser(true)
        else
            loadDifference()
    }

    /**
     * The SwipeRefreshLayout itself is hidden when there are no rows, so pull-to-refresh is
     * unavailable while the empty message shows.
     */
    private fun optimizeContentsVisibility() {
        if (adapter.myList.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    private fun loadFootprintUser(isNew: Boolean) {
        if (isOffline()) {
            // A swipe started this call, so its spinner has to be stopped here because no response
            // callback will run.
            if (srReload.isRefreshing)
                srReload.isRefreshing = false
            showOffline()

            return
        }

        isFtptUserLoading = true
        // A swipe refresh already shows its spinner, so the loading dialog is used only for other
        // triggers; the callback ends whichever one was shown.
        if (!srReload.isRefreshing)
            showLoading()

        // A full load sends an empty list; a paging load sends every target ID held, in list
        // order.
        val idArray = if (isNew)
            listOf<Long>()
        else ArrayList<Long>().apply {
            ftptList.forEach { footprint ->
                add(footprint.target)
            }
        }

        client.pathDefault.httpPost(client.getDefaultParams(idArray))
                .responseJson({ _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, loadError)) {
                                if (isNew) {
                                    // Old rows are cleared only once the response passes
                                    // isResponseNormal, so a failed refresh leaves them in place.
                                    ftptList.clear()
                                    isFullLoaded = false
                                }

                                val (footprintList, illegalIdList, pastUpdate) = client.parseFootprint(json)

                                /* 不正IDを除去 */
                                if (illegalIdList.isNotEmpty()) {
                                    // Rows whose target is in illegalIdList are dropped before the
                                    // new rows are appended.
                                    if (ftptList.isNotEmpty())
                                        ftptList.removeAll { footprint ->
                                            illegalIdList.contains(footprint.target)
                                        }
                                }

                                // pastUpdate is applied only when this page brought new rows.
                                if (footprintList.isNotEmpty()) {
                                    ftptList.addAll(footprintList)

                                    /* リストを再構築 */
                                    if (pastUpdate.isNotEmpty()) {
                                        // The rows are keyed by target, so for duplicate targets
                                        // the later row wins. The list is then refilled in
                                        // pastUpdate order with each past value set, and rows not
                                        // named in pastUpdate are dropped: for example, [A, B, C]
                                        // with [(C, x), (A, y)] becomes [C, A].
                                        val targetMap = LinkedHashMap<Long, Footprint>()
                                        ftptList.forEach { footprint ->
                                            targetMap[footprint.target] = footprint
                                        }
                                        ftptList.clear()

                                        pastUpdate.forEach { pair ->
                                            val id = pair.first
                                            val past = pair.second

                                            targetMap[id]?.apply {
                                                this.past = past
                                                ftptList.add(this)
                                            }
                                        }
                                    }

                                } else {
                                    /* サーバーから返されたリストが空の場合 */
                                    if (!isNew) {
                                        // This happens only when paging; an empty full load just
                                        // leaves the list empty and shows the empty message.
                                        myContext.showToast("これ以上の足跡はありません")

                                        /* フルロード済にしておく */
                                        isFullLoaded = true
                                    }
                                }

                                // The adapter's list is refilled from ftptList rather than shared
                                // with it.
                                adapter.apply {
                                    myList.clear()
                                    myList.addAll(ftptList)
                                }

                                if (isNew) {
                                    // A full load sets the adapter again so the ListView rebuilds
                                    // from the new data; a page only notifies.
                                    lvFootprint.adapter = adapter
                                } else {
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                        is Result.Failure -> showServerError(loadError)
                    }

                    optimizeContentsVisibility()
                    // Ends the spinner if a swipe started this load; otherwise it ends the loading
                    // dialog shown earlier.
                    if (srReload.isRefreshing)
                        srReload.isRefreshing = false
                    else loading.dismiss()

                    // Cleared after success and failure alike, which unblocks paging and
                    // reloadFootprintUser.
                    isFtptUserLoading = false
                })
    }

    /**
     * Sends all held target IDs and applies the server's additions, removals and pastUpdate
     * rebuild to the existing rows.
     */
    private fun loadDifference() {
        if (isOffline()) {
            showOffline()
            return
        }

        isFtptUserLoading = true
        // Unlike a full load, this always shows the dialog, and the callback always dismisses it.
        showLoading()

        val idArray = ArrayList<Long>().apply {
            ftptList.forEach { footprint ->
                add(footprint.target)
            }
        }

        client.pathDiff.httpPost(client.getDifferenceParams(idArray))
                .responseJson({ _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, loadError)) {

                                val (addedFtptList, illegalIdList, pastUpdate) = client.parseDifference(json)

                                if (addedFtptList.isNotEmpty()) {
                                    // Insertions run in order against the growing list, so each
                                    // position counts the earlier inserts; for example, [A, B]
                                    // with (0, X) then (1, Y) becomes [X, Y, A, B]. Each position
                                    // must lie between 0 and the current size.
                                    addedFtptList.forEach { pair ->
                                        val position = pair.first
                                        val newCome = pair.second
                                        ftptList.add(position, newCome)
                                    }
                                }

                                if (illegalIdList.isNotEmpty()) {
                                    ftptList.removeAll { footprint ->
                                        illegalIdList.contains(footprint.target)
                                    }
                                }

                                // This is the same rebuild as in loadFootprintUser, but here it
                                // runs whenever pastUpdate is non-empty, even when nothing was
                                // added.
                                if (pastUpdate.isNotEmpty()) {
                                    val targetMap = LinkedHashMap<Long, Footprint>()
                                    ftptList.forEach { footprint ->
                                        targetMap[footprint.target] = footprint
                                    }
                                    ftptList.clear()

                                    pastUpdate.forEach { pair ->
                                        val target = pair.first
                                        val past = pair.second

                                        targetMap[target]?.apply {
                                            this.past = past
                                            ftptList.add(this)
                                        }
                                    }
                                }

                                adapter.apply {
                                    myList.clear()
                                    myList.addAll(ftptList)
                                }

                                adapter.notifyDataSetChanged()
                            }
                        }
                        is Result.Failure -> showServerError(loadError)
                    }

                    // Runs after success and failure alike.
                    optimizeContentsVisibility()
                    loading.dismiss()

                    isFtptUserLoading = false
                })
    }
}
