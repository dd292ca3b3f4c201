/*
 * Runs the user search screen: one shared userList and one SearchCondition feed three pager tabs,
 * a list view, a tile grid and a condition form. onAttach creates the client and loads the saved
 * condition, and onViewCreated wires the pager and tabs and fetches data for the form. onResume
 * either starts a fresh search or, after returning from a profile, refreshes bookmark flags on the
 * users already shown. Scrolling to the last item pages in more results, and isSearching keeps
 * requests from overlapping. Tapping a user spends points through the server before the profile
 * screen opens.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.behavior.SearchCondition
import xyz.melranor.app.pparo.model.entity.FullSearched
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.model.net.SearchClient
import xyz.melranor.app.pparo.openAnim
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.SearchPagerAdapter

/**
 * The fragment handles item clicks, pull-to-refresh and scroll events itself, and every result it
 * applies goes into the single userList that both the list and tile fragments are given.
 */
class SearchFragment : FragmentBase(), AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Assigned only inside the TabLayoutMediator callback for the detail tab, so it exists only
     * after that tab is configured; visible means the saved condition is active.
     */
    private lateinit var ivSign: ImageView
    private lateinit var vpBody: ViewPager2
    private lateinit var tlTab: TabLayout

    /**
     * These exact instances are handed to the pager adapter, so the modifyUserList and
     * stopPullReload calls below reach the pages on screen.
     */
    private var fgmtNormal = SearchNormalFragment()
    private var fgmtTile = SearchTileFragment()
    private var fgmtDetail = SearchDetailFragment()

    /**
     * Loaded in onAttach and replaced by the form's result whenever the detail tab's search button
     * is pressed.
     */
    lateinit var condition: SearchCondition
    /**
     * The list that search, paging, bookmark refresh and block removal all edit in place; position
     * indexes into it.
     */
    lateinit var userList: ArrayList<SearchUser>

    /**
     * Casts the base class field that onAttach fills with a SearchClient.
     */
    private val client: SearchClient
        get() = clientBase as SearchClient

    /**
     * Set once the profile screen is launched; the next onResume clears it and runs modifyUser
     * instead of a new search.
     */
    private var isBackFromProf = false
    /**
     * True from the start of a search or modify request until its response callback ends;
     * onScrollStateChanged checks it so one page request is not issued twice.
     */
    private var isSearching = false
    /**
     * Starts true and is set again in onPause, so scroll callbacks are ignored until onResume has
     * finished.
     */
    private var isAvoidScroll = true
    /**
     * Per-view end-of-results flags: normal is for the ListView, tile for the GridView.
     */
    private var fullSearched = FullSearched(false, false)

    // 選択されたユーザーの位置
    private var position = -1

    /**
     * The condition is loaded here, before onViewCreated, because the detail tab setup reads
     * condition.isActive.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = SearchClient(myApp)

        condition = SearchCondition(myApp)
        condition.loadCondition()
        userList = ArrayList()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vpBody = view.findViewById(R.id.vpBodySch)
        with(vpBody) {
            // With three pages and a limit of three, no page is outside the retained range.
            offscreenPageLimit = 3
            adapter = SearchPagerAdapter(this@SearchFragment, fgmtNormal, fgmtTile, fgmtDetail)
        }

        tlTab = view.findViewById(R.id.tlContainerSch)
        // Sets each tab's icon by position; the detail tab gets an inflated custom view that
        // carries the active-condition indicator.
        TabLayoutMediator(tlTab, vpBody) { tab, pos ->
            when (pos) {
                SearchPagerAdapter.TAB_NORMAL -> {
                    tab.setIcon(R.drawable.search_tab_normal_selector)
                }
                SearchPagerAdapter.TAB_TILE -> {
                    tab.setIcon(R.drawable.search_tab_tile_selector)
                }
                SearchPagerAdapter.TAB_DETAIL -> {
                    val inflater: LayoutInflater =
                            myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.tab_search_detail, null)
                    tab.customView = view
                    ivSign = view.findViewById(R.id.ivDetailActiveSch)
                    ivSign.visibility = if (condition.isActive) View.VISIBLE else View.INVISIBLE
                }
            }
        }.attach()

        // Returns without a message here; onResume's searchUser shows the offline notice.
        if (isOffline()) {
            return
        }

        // The default request only fills the detail form, passing both parts of the parsed pair
        // together with the current condition.
        client.pathDefault.httpPost(client.getDefaultParams())
                .responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val response = result.value.obj()
                        if (isResponseNormal(response)) {
                            client.parseSearchItem(response).run {
                                fgmtDetail.setCondition(first, second, condition)
                            }
                        }
                    } else if (result is Result.Failure) {
                        showServerError()
                    }
                }
    }

    /**
     * Marks this fragment as the app's top fragment; isAvoidScroll is cleared last so scroll
     * events raised while the list is reloading are skipped.
     */
    override fun onResume() {
        super.onResume()
        myApp.topFragment = this

        if (isBackFromProf) {
            modifyUser()
            isBackFromProf = false
        } else {
            searchUser(true, false, true)
        }

        isAvoidScroll = false
    }

    override fun onPause() {
        super.onPause()
        isAvoidScroll = true
    }

    // 「詳細」タブのボタンが押された場合
    override fun onClick(v: View?) {
        when (v?.id) {
            // 「詳細」タブのクリア
            R.id.btClearSchDtl -> {
                // Clears both the stored condition and the form, but runs no search; the results
                // on screen stay until the next search.
                condition.resetCondition()
                fgmtDetail.resetCondition()

                ivSign.visibility = View.INVISIBLE
                myContext.showToast("検索条件をクリアしました", false)
            }

            // 「詳細」タブの「検索」ボタンが押された場合
            R.id.btExecSchDtl -> {
                // The form builds the new condition; isActive becomes true only when
                // hasAnyCondition reports a set field, and the result is saved before the view
                // switches to the list tab and a fresh search starts.
                condition = fgmtDetail.createCondition(condition)
                if (condition.hasAnyCondition()) {
                    condition.isActive = true
                    ivSign.visibility = View.VISIBLE
                } else {
                    condition.isActive = false
                    ivSign.visibility = View.INVISIBLE
                }
                condition.saveCondition()
                vpBody.currentItem = SearchPagerAdapter.TAB_NORMAL
                searchUser(true, false, true)
            }

            else -> {
                super.onClick(v)
            }
        }
    }

    // ユーザーアイテムが選択された場合、プロフィール閲覧画面に遷移する
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // getOrNull drops clicks whose position is outside the current list.
        val user = userList.getOrNull(position) ?: return
        this.position = position
        showLoading()

        // A true result from parseConsume means points are short, so a dialog whose OK opens
        // purchase is shown; otherwise the profile opens with the user's target id.
        client.pathConsume.httpPost(
                (client.getConsumeParams(user.target))
        ).responseJson { _, _, result ->
            if (result is Result.Success) {
                val response = result.value.obj()
                if (isResponseNormal(response)) {
                    if (client.parseConsume(response)) {
                        val data = GeneralDialogData(
                                getString(R.string.dlg_header_point_short),
                                "プロフィール閲覧に必要なポイントが不足しています",
                                R.color.text_caution,
                                getString(R.string.dlg_btn_ok)
                        )
                        showGeneralDialog(data, false, object : GeneralDialog.DialogCallbackListener {
                            override fun onPositiveClicked() {
                                showPurchase()
                            }
                        })
                    } else {
                        Intent(myContext, BrowseProfileActivity::class.java).apply {
                            putExtra(getString(R.string.intent_target_id), user.target)
                        }.also {
                            resultLaunch.launch(it)
                            activity?.openAnim(true)
                        }
                        isBackFromProf = true
                    }
                }
            } else if (result is Result.Failure) {
                showServerError()
            }

            // The loading dialog is dismissed after success, short points and failure alike.
            loading.dismiss()
        }
    }

    /**
     * Pull refresh skips the loading dialog because the swipe indicator already shows progress,
     * and passes isPullReload so the indicators are stopped afterwards.
     */
    override fun onRefresh() {
        searchUser(false, true, true)
    }

    /**
     * Example: with 20 users, the last index is 19; if either the list or the tile grid shows item
     * 19 and no request is in flight, the next page is fetched unless that view type is flagged as
     * complete.
     */
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (isAvoidScroll) return

        val lastIndexOfUserList = userList.size - 1
        if ((fgmtNormal.getLastVisiblePosition() == lastIndexOfUserList
                        || fgmtTile.getLastVisiblePosition() == lastIndexOfUserList)
                && !isSearching) {
            when (view) {
                is ListView -> {
                    if (!fullSearched.normal) {
                        searchUser(true, false, false)
                    }
                }
                is GridView -> {
                    if (!fullSearched.tile) {
                        searchUser(true, false, false)
                    }
                }
            }
        }
    }

    /**
     * When every item fits on screen (first visible 0 and visible count equal to total, e.g. 5 of
     * 5), the view cannot scroll, so it is flagged complete and scrolling will not request more
     * pages.
     */
    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (isAvoidScroll) return

        when (view) {
            is ListView -> {
                if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
                    fullSearched.normal = true
                }
            }
            is GridView -> {
                if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
                    fullSearched.tile = true
                }
            }
        }
    }

    /**
     * needMyLoading shows and later dismisses the loading dialog, isPullReload stops the swipe
     * indicators, and isNewer starts over instead of appending.
     */
    @Suppress("RedundantTypeArguments")
    private fun searchUser(needMyLoading: Boolean, isPullReload: Boolean, isNewer: Boolean) {
        // First of all, check internet connection.
        if (isOffline()) {
            showOffline()
            return
        }

        // Set before the offline-free request so scroll callbacks cannot start a second page
        // meanwhile.
        isSearching = true

        if (needMyLoading) {
            showLoading()
        }

        // 追加検索の場合、表示中のユーザーIDを送信する
        val correctionList: List<Long> =
                if (isNewer) listOf()
                else userList.map { it.target }

        // Paging sends every id already shown so the server can exclude them; a new search sends
        // an empty list.
        client.pathDoSearch.httpPost(
                client.getDoSearchParams(condition, correctionList)
        ).responseJson { _, _, result ->
            if (result is Result.Success) {
                val response = result.value.obj()

                if (isResponseNormal(response)) {
                    // 新規検索の場合は、現在のユーザーリストをクリア
                    if (isNewer) {
                        // Clearing happens only after a normal response, so a failed new search
                        // leaves the old results visible.
                        userList.clear()
                        fullSearched = FullSearched(false, false)
                    }

                    client.parseSearchUser(response).run {
                        val userFound: List<SearchUser> = first
                        val userCorrected: List<Long> = second

                        // 更新すべき要素が存在し、すでにユーザー欄がある場合
                        if (userCorrected.isNotEmpty() && userList.isNotEmpty()) {
                            // The second part of the parsed pair lists ids to drop from the
                            // current list before the new users are appended.
                            userList.removeAll { userCorrected.contains(it.target) }
                        }

                        // An empty page while paging marks both views complete and shows a toast;
                        // an empty new search just leaves the list empty.
                        if (userFound.isNotEmpty()) {
                            userList.addAll(userFound)
                        } else if (!isNewer) {
                            myContext.showToast("これ以上の検索結果はありません")
                            fullSearched = FullSearched(
                                    normal = true,
                                    tile = true
                            )
                        }
                        // Both views get the same list object; isNewer tells them whether this is
                        // a fresh result set.
                        fgmtNormal.modifyUserList(userList, isNewer)
                        fgmtTile.modifyUserList(userList, isNewer)
                    }
                }
            } else if (result is Result.Failure) {
                showServerError()
            }

            // Callers never pass both flags as true, so only one of the two progress displays is
            // stopped.
            if (isPullReload) {
                fgmtNormal.stopPullReload()
                fgmtTile.stopPullReload()

            } else if (needMyLoading) {
                loading.dismiss()
            }

            // Reset in every outcome, including server failure, so paging can resume.
            isSearching = false
        }
    }

    // プロフィール閲覧から戻った時に実行される
    private fun modifyUser() {
        // Refreshes the current users instead of searching again; with no users it returns before
        // any request and leaves isSearching untouched.
        if (isOffline()) {
            showOffline(); return
        }

        val modifyList = userList.map { it.target }
        if (modifyList.isEmpty()) return

        isSearching = true
        showLoading()

        client.pathModifySearch.httpPost(
                client.getModifySearchParams(modifyList)
        ).responseJson { _, _, result ->
            if (result is Result.Success) {
                val response = result.value.obj()

                if (isResponseNormal(response)) {
                    // The first part of the pair lists bookmarked ids and the second lists ids to
                    // remove.
                    client.parseModifyUser(response).run {
                        val bookmarkedList: List<Long> = first
                        val correctionList: List<Long> = second

                        if (correctionList.isNotEmpty()) {
                            userList.removeAll { correctionList.contains(it.target) }
                        }

                        // Every remaining user's bookmark is recomputed, e.g. for ids 7 and 9 with
                        // only 9 in bookmarkedList, user 7 becomes false and 9 true.
                        userList.size.run {
                            for (i in 0 until this) {
                                val user = userList[i]
                                bookmarkedList.contains(user.target).let {
                                    user.bookmark = it
                                }
                                userList[i] = user
                            }
                        }

                        fgmtNormal.modifyUserList(userList, false)
                        fgmtTile.modifyUserList(userList, false)
                    }
                }

            } else if (result is Result.Failure) {
                showServerError()
            }

            // The dialog and the isSearching flag are cleared on success and failure alike.
            loading.dismiss()
            isSearching = false
        }
    }

    /**
     * Registered in a property initializer, as the Activity Result API requires registration
     * before the fragment starts.
     */
    private val resultLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            // ブロックされた場合、ユーザーリストから除外する
            if (it.data?.getBooleanExtra(getString(R.string.intent_is_block), false) == true) {
                // Removes the entry at the index saved in onItemClick, which assumes the list has
                // not changed while the profile was open.
                userList.removeAt(position)
                fgmtNormal.modifyUserList(userList, false)
                fgmtTile.modifyUserList(userList, false)
            }
        }
    }
}
