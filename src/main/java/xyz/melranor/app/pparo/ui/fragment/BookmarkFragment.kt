/*
 * Shows the user's bookmarks in a ListView, fetched from the server in pages through
 * BookmarkClient, with each reply handled in a Fuel JSON callback. bookmarkList holds the fetched
 * entries. After every change, adapter.myList is cleared and refilled from bookmarkList, so the
 * two lists share row positions. onResume loads the first page when nothing is held, and otherwise
 * asks only for changes. Scrolling to the last row loads the next page unless isLoading or
 * isFullLoaded stops it. Releasing a bookmark goes through a confirm dialog. Tapping a row either
 * opens the profile or offers a purchase.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.Bookmark
import xyz.melranor.app.pparo.model.entity.ConfirmDialogData
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.BookmarkClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.BookmarkAdapter

class BookmarkFragment : FragmentBase(),
    ConfirmDialog.DialogCallbackListener,
    AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener
{
    // This is only valid after onAttach has put a BookmarkClient into clientBase; before that the
    // cast fails.
    private val client: BookmarkClient get() = clientBase as BookmarkClient

    // This is the list every load edits. onPositiveClicked removes the same index here and from
    // adapter.myList, which relies on the adapter list being a copy in the same order.
    private lateinit var bookmarkList: ArrayList<Bookmark>
    private lateinit var adapter: BookmarkAdapter
    private lateinit var lvBookmark: ListView
    private lateinit var tvEmpty: TextView
    // Holds the row position of the tapped release control between onClick and the dialog's
    // answer.
    private var clickPos: Int? = null
    // Set from the start of a load until its callback finishes, so a scroll during a request does
    // not send a second page request.
    private var isLoading = false
    // Becomes true when a page request returns nothing or when every row fits on screen. Only a
    // fresh load resets it.
    private var isFullLoaded = false
    private val loadError        = "お気に入りを取得できません"
    private val releaseError     = "お気に入りを解除できません"
    private val browseError      = "閲覧プロフィールを取得できません"
    /**
     * 表示されていない間（onResume前・onPause後）はスクロールイベントを無視する。
    */
    private var isAvoidScroll = true

    // Runs again if the fragment is reattached, which replaces the lists with empty ones so the
    // next onResume does a full load.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = BookmarkClient(myApp)
        bookmarkList = ArrayList()
        // The adapter gets its own empty list rather than bookmarkList; loads copy entries into
        // it.
        adapter = BookmarkAdapter(myContext, this, ArrayList())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvEmpty = view.findViewById(R.id.tvEmptyBkmk)
        lvBookmark = view.findViewById(R.id.lvBodyBkmk)
        lvBookmark.adapter = adapter
        lvBookmark.onItemClickListener = this
        lvBookmark.setOnScrollListener(this)
    }

    // When offline this returns before enabling scroll handling, so isAvoidScroll stays true.
    override fun onResume() {
        super.onResume()
        myApp.topFragment = this
        if (isOffline())  return

        // A list that loaded empty stays empty, so every resume repeats the first-page load
        // instead of the difference check.
        if (bookmarkList.isEmpty()) loadBookmark(true)
        else loadDifference()

        isAvoidScroll = false
    }

    override fun onPause() {
        super.onPause()
        isAvoidScroll = true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivStartBkmk, R.id.tvReleaseBkmk -> {
                // The tag is cast to Int and used as the row position; a tag of another type
                // throws here.
                clickPos = v.tag as Int
                val posText = getString(R.string.dlg_btn_ok)
                val negaText = getString(R.string.dlg_btn_cancel)
                val data = ConfirmDialogData(
                    "お気に入りを解除します", "お気に入りを解除してもよろしいですか？",
                    R.color.text_general, posText, negaText)
                val dialog = ConfirmDialog()
                dialog.setDialogParams(data)
                // The dialog cannot be dismissed any other way, so it always ends in
                // onPositiveClicked or onNegativeClicked, and both clear clickPos.
                dialog.isCancelable = false
                dialog.myListener = this
                dialog.show(childFragmentManager, getString(R.string.dlg_tag_confirm))
            }
            else -> super.onClick(v)
        }
    }

    override fun onPositiveClicked() {
        if (isOffline()) { showOffline(); return }

        // The lambda captures pos, so clearing clickPos right after sending does not affect the
        // reply handler.
        clickPos?.let { pos ->
            val bookmark = adapter.myList[pos]

            showLoading()
            client.pathRelease
                .httpPost(client.getReleaseParams(bookmark.id))
                .responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val msg = result.value.obj()
                        if (isResponseNormal(msg, releaseError)) {
                            bookmarkList.removeAt(pos)
                            adapter.myList.removeAt(pos)
                            adapter.notifyDataSetChanged()
                            myContext.showToast("解除しました", false)
                        }
                    }
                    else if (result is Result.Failure) showServerError(releaseError)
                    // For example, releasing the only bookmark empties the list, so the list is
                    // hidden and the empty message shown.
                    optimizeContentsVisibility()
                    loading.dismiss()
                }
        }
        clickPos = null
    }

    override fun onNegativeClicked() {
        clickPos = null
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (isOffline()) { showOffline(); return }

        // The target is read before the request, so later changes to the list do not change which
        // profile is requested.
        val target = adapter.myList[pos].target

        showLoading()
        client.pathConsume
            .httpPost(client.getConsumeParams(target))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val msg = result.value.obj()
                    if (isResponseNormal(msg, browseError)) {
                        // A true result means the points are insufficient, and the user is offered
                        // a purchase instead of the profile. A reply that comes after the fragment
                        // has left its activity shows neither.
                        if (client.parseConsume(msg) && activity != null) {
                            val header = getString(R.string.dlg_header_point_short)
                            val posText = getString(R.string.dlg_btn_ok)
                            val data = GeneralDialogData(header, "プロフィール閲覧に必要なポイントが不足しています",
                                R.color.text_caution, posText)
                            showGeneralDialog(data, false, object : GeneralDialog.DialogCallbackListener {
                                override fun onPositiveClicked() { showPurchase() }
                            })
                        }
                        else {
                            activity?.let {
                                val intent = Intent(myContext, BrowseProfileActivity::class.java)
                                intent.putExtra(getString(R.string.intent_target_id), target)
                                it.open(intent, true,false)
                            }
                        }
                    }
                }
                else if (result is Result.Failure) showServerError(browseError)
                loading.dismiss()
            }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (isAvoidScroll) return
        // For example, with 20 rows lastPosition is 19, and a scroll state change while row 19 is
        // visible requests the next page.
        val lastPosition = adapter.myList.size - 1
        if (lvBookmark.lastVisiblePosition == lastPosition && !isLoading && !isFullLoaded) loadBookmark(false)
    }

    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        if (isAvoidScroll) return
        // When the first row is at the top and every row is visible, the whole list fits on
        // screen, for example 5 rows. Paging is then switched off.
        if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) isFullLoaded = true
    }

    // Called at the end of each release and load callback, on failure too, so the empty message
    // follows the current row count.
    private fun optimizeContentsVisibility() {
        if (adapter.myList.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            lvBookmark.visibility = View.VISIBLE
        }
        else {
            lvBookmark.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    private fun loadBookmark(isNew: Boolean) {
        if (isOffline()) { showOffline(); return }

        isLoading = true

        showLoading()
        // A fresh load sends no targets, while paging sends the targets of every bookmark already
        // held.
        val list = if (isNew) listOf() else bookmarkList.map { it.target }
        client.pathDefault
            .httpPost(client.getDefaultParams(list))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val msg = result.value.obj()
                    if (isResponseNormal(msg, loadError)) {
                        if (isNew) {
                            // The old entries are cleared only inside the successful reply, so a
                            // failed refresh keeps showing them.
                            bookmarkList.clear()
                            isFullLoaded = false
                        }
                        // The reply yields new bookmarks plus targets that must be dropped from
                        // what is already held.
                        val (loadList, illegalTos) = client.parseBookmark(msg)
                        if (illegalTos.isNotEmpty()) {
                            if (bookmarkList.isNotEmpty()) {
                                bookmarkList.removeAll { e -> e.target in illegalTos }
                            }
                        }
                        if (loadList.isNotEmpty()) {
                            bookmarkList.addAll(loadList)
                        }
                        else if (!isNew) {
                            myContext.showToast(
                                "これ以上のお気に入りはありません"
                            )
                            isFullLoaded = true
                        }
                        adapter.myList.clear()
                        adapter.myList.addAll(bookmarkList)
                        // A fresh load sets the adapter again, which returns the ListView to its
                        // first row; paging only notifies, so the scroll position is kept.
                        if (isNew) lvBookmark.adapter = adapter
                        else adapter.notifyDataSetChanged()
                    }
                }
                else if (result is Result.Failure) showServerError(loadError)
                optimizeContentsVisibility()
                loading.dismiss()
                // Cleared last on both success and failure paths, so scrolling can request pages
                // again afterwards.
                isLoading = false
            }
    }

    private fun loadDifference() {
        if (isOffline()) { showOffline(); return }

        isLoading = true

        showLoading()
        // Every held target is sent so the reply can describe insertions and removals relative to
        // the current list.
        val list = bookmarkList.map { it.target }
        client.pathDiff
            .httpPost(client.getDifferenceParams(list))
            .responseJson { _, _, result ->
                if (result is Result.Success) {
                    val msg = result.value.obj()
                    if (isResponseNormal(msg, loadError)) {
                        val (diffList, illegalTos) = client.parseDifference(msg)
                        if (diffList.isNotEmpty()) {
                            // Inserts run in reply order, and each index applies to the list as
                            // already grown. For example, (0,A) then (2,B) on [x,y] gives [A,x,A…
                            // no: [A,x,B,y].
                            for ((pos, mod) in diffList) {
                                bookmarkList.add(pos, mod)
                            }
                        }
                        // Removals run after the inserts, so insert positions refer to the list as
                        // it was before any removal.
                        if (illegalTos.isNotEmpty()) {
                            bookmarkList.removeAll { e -> e.target in illegalTos }
                        }
                        adapter.myList.clear()
                        adapter.myList.addAll(bookmarkList)
                        adapter.notifyDataSetChanged()
                    }
                }
                else if (result is Result.Failure) showServerError(loadError)
                optimizeContentsVisibility()
                loading.dismiss()
                isLoading = false
            }
    }
}
