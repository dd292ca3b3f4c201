/*
 * Shows search results as a grid of tiles, or a placeholder text when there are none. The list
 * version of the search screen works the same way, but this one adds toScrollTop. The adapter is
 * created on attach and bound in onViewCreated. The parent SearchFragment gets refresh, click and
 * scroll events and calls back into this fragment. Every public method uses lateinit view fields,
 * so none may be called before onViewCreated has run.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.model.net.SearchClient
import xyz.melranor.app.pparo.ui.base.FragmentBase
import xyz.melranor.app.pparo.ui.util.SearchTileAdapter

/**
 * 検索フラグメント - タイルスタイル
 */
class SearchTileFragment : FragmentBase() {

    /** 空の時表示するView */
    private lateinit var tvEmpty: TextView
    /** プルリロードするView */
    private lateinit var srReload: SwipeRefreshLayout
    /** 表示するView */
    private lateinit var gvTile: GridView
    /** 表示するViewのAdapter */
    private lateinit var adapter: SearchTileAdapter

    /**
     * フラグメント付加時のイベント
     * @param context : コンテキスト
     */
    override fun onAttach(context: Context) {
        // The base class's attach handling runs first, before the client and the empty adapter are
        // set up.
        super.onAttach(context)
        clientBase = SearchClient(myApp)
        adapter = SearchTileAdapter(myContext, ArrayList())
    }

    /**
     * フラグメント生成時のイベント
     * @return レイアウト
     */
    @Suppress("NullableProblems")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_search_tile, container, false)
    }

    /**
     * View生成時のイベント
     * @param view : 生成されたView
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The refresh, click and scroll listeners are all the parent cast to SearchFragment, so a
        // host of any other type makes view creation throw.
        super.onViewCreated(view, savedInstanceState)

        // 空の時表示するためのViewと紐づけ
        tvEmpty = view.findViewById(R.id.tvEmptySchTile)
        // プルリロード用Viewと紐づけ
        srReload = view.findViewById(R.id.srReloadSchTile)
        // イベントリスナ登録
        srReload.setOnRefreshListener(parentFragment as SearchFragment)
        // プルリロード表示色の定義
        srReload.setColorSchemeColors(Color.RED, Color.GREEN,
                Color.BLUE, Color.YELLOW)
        // タイル表示用ViewとAdapterの紐づけ
        gvTile = view.findViewById(R.id.gvBodySchTile)
        // Adapterの設定
        gvTile.adapter = adapter
        // アイテムクリック時のイベントリスナ登録
        gvTile.onItemClickListener = parentFragment as SearchFragment
        // スクロール発生時のイベントリスナ設定
        gvTile.setOnScrollListener(parentFragment as SearchFragment)
    }

    /**
     * 表示内容を更新するイベント
     * @param list  表示データ
     * @param isNewer : 更にロードした時のフラグ
     */
    fun modifyUserList(list: ArrayList<SearchUser>, isNewer: Boolean) {

        // Clearing first means the adapter ends up with exactly the given rows; an empty list
        // leaves the grid empty.
        adapter.myList.clear()
        adapter.myList.addAll(list)
        // 表示データを更新
        if (isNewer) {
            // On a load-more update the adapter is bound to the grid again, so the grid lays out
            // its tiles afresh from the adapter.
            gvTile.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        // 取得してたらダミーの表示を隠す。取得できなかったらダミーを表示
        if (adapter.myList.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            // An empty result hides the refresh layout and shows the placeholder, so exactly one
            // of the two is visible after every update.
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * 表示しているViewの最後的可視IDを取得するイベント
     * @return 表示しているViewの最後的可視ID
     */
    fun getLastVisiblePosition(): Int {
        // The value counts adapter positions, not rows, so in a grid it is the index of the last
        // tile on screen.
        return gvTile.lastVisiblePosition
    }

    /**
     * プルリロードの表示を非表示にするイベント
     */
    fun stopPullReload() {
        // The flag is only cleared while a refresh is showing, so a call when nothing is
        // refreshing changes nothing.
        if (srReload.isRefreshing) {
            srReload.isRefreshing = false
        }
    }

    /**
     * 最初の位置にスクロールするイベント
     */
    fun toScrollTop() {
        // Selecting the first item returns the grid to its first row; the view's own scroll offset
        // is left as it is.
        gvTile.setSelection(0)
    }

}
