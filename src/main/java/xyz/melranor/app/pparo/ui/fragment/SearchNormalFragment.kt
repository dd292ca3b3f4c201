/*
 * Shows search results as a grid of tiles, or a placeholder text when there are none. The adapter
 * is built once on attach and bound to the grid when the view is made. The parent SearchFragment
 * gets refresh, tile-click and scroll events, and drives this fragment through modifyUserList,
 * getLastVisiblePosition and stopPullReload. The view fields are lateinit, so these calls need
 * onViewCreated to have run.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.model.net.SearchClient
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.SearchNormalAdapter

/**
 * 検索フラグメント - 通常スタイル
 */
class SearchNormalFragment : FragmentBase() {

    /** 空の時表示するView */
    private lateinit var tvEmpty: TextView
    /** プルリロードするView */
    private lateinit var srReload: SwipeRefreshLayout
    /** 表示するView */
    private lateinit var lvNormal: ListView
    /** 表示するViewのAdapter */
    private lateinit var adapter: SearchNormalAdapter

    /**
     * フラグメント付加時のイベント
     * @param context : コンテキスト
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        clientBase = SearchClient(myApp)
        // The adapter starts empty and lives as long as the fragment is attached, so a rebuilt
        // view gets the same adapter with its current rows.
        adapter = SearchNormalAdapter(myContext, ArrayList())
    }

    /**
     * フラグメント生成時のイベント
     * @return レイアウト
     */
    @Suppress("NullableProblems")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_search_normal, container, false)
    }

    /**
     * View生成時のイベント
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every listener below is the parent fragment cast to SearchFragment, so this fragment
        // must be a child of a SearchFragment or the casts throw here.
        super.onViewCreated(view, savedInstanceState)

        // 空の時表示するためのViewと紐づけ
        tvEmpty = view.findViewById(R.id.tvEmptySchNml)

        // プルリロード用Viewと紐づけ
        srReload = view.findViewById(R.id.srReloadSchNml)
        // イベントリスナ登録
        srReload.setOnRefreshListener(parentFragment as SearchFragment)
        // プルリロード表示色の定義
        srReload.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        // 通常表示用ViewとAdapterの紐づけ
        lvNormal = view.findViewById(R.id.lvBodySchNml)
        // Adapterの設定
        lvNormal.adapter = adapter
        // アイテムクリック時のイベントリスナ設定
        lvNormal.onItemClickListener = parentFragment as SearchFragment
        // スクロール発生時のイベントリスナ設定
        lvNormal.setOnScrollListener(parentFragment as SearchFragment)
    }

    /**
     * 表示内容を更新するイベント
     * @param list  表示データ
     * @param isNewer : 更にロードした時のフラグ
     */
    fun modifyUserList(list: ArrayList<SearchUser>, isNewer: Boolean) {

        // The given list replaces the rows rather than being appended, so a load-more caller must
        // pass old and new rows together.
        adapter.myList.clear()
        adapter.myList.addAll(list)
        // 表示データを更新
        if (isNewer) {
            // Setting the adapter again makes the list rebuild from it, instead of only being told
            // that its data changed.
            lvNormal.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        // 取得してたらダミーの表示を隠す。取得できなかったらダミーを表示
        if (adapter.myList.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            // With no rows the refresh layout is gone, so pull-to-refresh can't be started from
            // this fragment until a non-empty list arrives.
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * 表示しているViewの最後的可視IDを取得するイベント
     * @return 表示しているViewの最後的可視ID
     */
    fun getLastVisiblePosition(): Int {
        // For example, first visible position 5 with 8 rows on screen gives 12.
        return lvNormal.lastVisiblePosition
    }

    /**
     * プルリロードの表示を非表示にするイベント
     */
    fun stopPullReload() {
        if (srReload.isRefreshing) {
            srReload.isRefreshing = false
        }
    }

}
