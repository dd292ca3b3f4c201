/*
 * Shows the user's block list in a ListView, fetching it from the server in pages and letting the
 * user release a block after a confirmation dialog. onResume starts the first load when the list
 * is empty, and reaching the last row loads more, sending the targets already shown so they are
 * excluded. A release tap stores the row position, opens the dialog, and onPositiveClicked posts
 * the release and removes the row on success. isLoading, isFullLoaded and isAvoidScroll decide
 * when another load may start.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.ConfirmDialogData
import xyz.melranor.app.pparo.model.net.BlockClient
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.ConfirmDialog
import xyz.melranor.app.pparo.ui.util.BlockAdapter

class BlockActivity : ActivityBase(), ConfirmDialog.DialogCallbackListener,
        AbsListView.OnScrollListener {

    /** Variables */
    //エラーメッセージ
    private val loadError = "ブロックリストを取得できません"
    private val releaseError = "ブロックを解除できません"
    //ブロックリスト
    private lateinit var adapter: BlockAdapter
    //追加読込制御用
    private var isFullLoaded = false
    /**
     * True from the start of loadBlock until its response callback finishes, so repeated
     * bottom-of-list scroll events cannot start parallel requests.
     */
    private var isLoading = false
    //クリックされたブロックデータの位置
    private var clickPos: Int? = null

    /** Widget */
    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackBlock) }
    private val tvEmpty: TextView by lazy { findViewById<TextView>(R.id.tvEmptyBlock) }
    private val lvBlock: ListView by lazy { findViewById<ListView>(R.id.lvBlockerBlock) }

    /** Lifecycle Callback */
    // ライフサイクル制御用
    private var isAvoidScroll = true

    /**
     * Casts the clientBase assigned in onCreate, so it must not be read before that assignment.
     */
    private val client: BlockClient
        get() = clientBase as BlockClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_block)

        clientBase = BlockClient(myApp)
        //イベント設定
        ibBack.setOnClickListener(this)
        //ブロックリスト
        adapter = BlockAdapter(this, ArrayList())
        lvBlock.adapter = adapter
        lvBlock.setOnScrollListener(this)
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this
        if (isOffline()) {
            showOffline()
            return
        }
        // Only an empty list triggers a fresh load, so returning to the screen keeps rows already
        // fetched. When offline the method returns first and isAvoidScroll stays true, so scroll
        // callbacks remain ignored.
        if (adapter.myList.isEmpty()) loadBlock(true)
        isAvoidScroll = false
    }

    override fun onPause() {
        super.onPause()
        isAvoidScroll = true
    }

    /** イベントハンドラ */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackBlock -> this.close(true)
            R.id.ivDenyBlock, R.id.tvReleaseBlock -> {
                // The clicked view's tag must hold the row position as an Int; it indexes
                // adapter.myList when the user confirms.
                clickPos = v.tag as Int
                val btnPos = getString(R.string.dlg_btn_ok)
                val btnNeg = getString(R.string.dlg_btn_cancel)
                val data = ConfirmDialogData("ブロックを解除します",
                        "ブロックを解除してもよろしいですか？",
                        R.color.text_general, btnPos, btnNeg)
                val dialog = ConfirmDialog()
                dialog.setDialogParams(data)
                // Non-cancelable, so the dialog closes only through the positive or negative
                // button, and both of those clear clickPos.
                dialog.isCancelable = false
                dialog.myListener = this
                dialog.show(this.supportFragmentManager, getString(R.string.dlg_tag_confirm))
            }
            else -> super.onClick(v)
        }
    }

    override fun onPositiveClicked() {
        val pos = clickPos
        if (pos != null) {
            val b = adapter.myList[pos]

            showLoading()

            client.pathRelease.httpPost(client.getReleaseParams(b.id))
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, releaseError)) {
                                // The row is removed only after a normal response; on failure or
                                // an abnormal response the list is left unchanged.
                                adapter.myList.removeAt(pos)
                                adapter.notifyDataSetChanged()
                                showToast("解除しました", false)
                            }
                        }
                        is Result.Failure -> showServerError(releaseError)
                    }
                    //コンテンツの表示切替
                    optimizeContentsVisibility()
                    loading.dismiss()
                }
        }
        // Cleared right after the request is sent; the response callback uses the local copy pos
        // instead.
        clickPos = null
    }

    override fun onNegativeClicked() {
        clickPos = null
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (isAvoidScroll) return

        //スクロールバーが底へついたときにindicatorを表示して追加読込をするリスナー
        val totalIdx = adapter.myList.size - 1
        // Example: with 20 rows totalIdx is 19, so a scroll state change while row 19 is visible
        // loads the next page, unless a load is running or the list is marked full.
        if (lvBlock.lastVisiblePosition == totalIdx && !isLoading && !isFullLoaded)
            loadBlock(false)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int,
                          visibleItemCount: Int, totalItemCount: Int) {
        if (isAvoidScroll) return

        // When the first row is showing and all rows are visible, nothing is left below, so
        // further loading is stopped. With zero rows all three values are 0, which also sets the
        // flag.
        if (firstVisibleItem == 0 && visibleItemCount == totalItemCount)
            isFullLoaded = true
    }

    /** レイアウト最適化 */
    private fun optimizeContentsVisibility() {
        // Shows the empty-list text instead of the list when no rows remain, for example after the
        // last block is released.
        if (adapter.myList.size > 0) {
            tvEmpty.visibility = View.GONE
            lvBlock.visibility = View.VISIBLE
        } else {
            lvBlock.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    /** 処理・通信 */
    // ブロックリスト取得
    private fun loadBlock(isNew: Boolean) {
        if (isOffline()) {
            showOffline()
            return
        }

        // Cleared at the end of the response callback for both success and failure.
        isLoading = true

        showLoading()

        // 追加読込時は取得済みのブロック対象を除外する
        val exs = if (isNew) emptyList() else adapter.myList.map { it.target }

        // Fuel HttpPost
        client.pathDefault.httpPost(client.getDefaultParams(exs))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value.obj()
                        if (isResponseNormal(json, loadError)) {
                            //初期化
                            if (isNew)  {
                                adapter.myList.clear()
                                // A new load starts the list over and allows further page loads
                                // again.
                                isFullLoaded = false
                            }

                            //一覧を取得
                            val rList = client.parseBlock(json)

                            // An empty first page just leaves the list empty; only an empty
                            // additional page shows the toast and stops further loading.
                            if (rList.isNotEmpty()) {
                                adapter.myList.addAll(rList)
                            } else if (!isNew) {
                                showToast("これ以上のブロックデータはありません")
                                isFullLoaded = true
                            }

                            //描写更新
                            adapter.notifyDataSetChanged()
                        }
                    }
                    is Result.Failure -> showServerError(loadError)
                }

                //コンテンツの表示切替
                optimizeContentsVisibility()
                loading.dismiss()

                isLoading = false
            }
    }
}
