/*
 * Shows a ranking screen that refreshes on each resume by posting the client's default parameters
 * and filling the views from the parsed JSON reply. onCreate must run first, because it installs a
 * RankClient as clientBase and the `client` getter casts clientBase to that type. The response
 * callback sets the two optional images, the current favourite count and up to three rank rows,
 * making each block visible when its data is present and GONE when it is not. The loading
 * indicator opened before the request is dismissed at the end of the callback, whatever the
 * outcome. The back button closes the screen.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.enumerate.RankKind
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.RankClient
import xyz.melranor.app.pparo.ui.base.ActivityBase

/**
 * ランキング画面
 */
internal class RankActivity : ActivityBase() {

    /** サーバーエラー */
    private val loadError = "ステータスを取得できません"

    /** レイアウト：ImageButton：戻る */
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackRank) }
    /** レイアウト：ImageView：自分 */
    private val ivMyself: ImageView by lazy { findViewById(R.id.ivMyselfRank) }
    /** レイアウト：ImageView：説明文 */
    private val ivDescription: ImageView by lazy { findViewById(R.id.ivDescRank) }
    /** レイアウト：TextView：現在のお気に入り数 */
    private val tvCurrentFav: TextView by lazy { findViewById(R.id.tvCurrentFavRank) }
    /** レイアウト：ConstraintLayout：下位ランク */
    private val clLow: ConstraintLayout by lazy { findViewById(R.id.clLowRank) }
    /** レイアウト：TextView：下位ランク：タイトル */
    private val tvLowLabel: TextView by lazy { findViewById(R.id.tvLowLabelRank) }
    /** レイアウト：TextView：下位ランク：お気に入り数 */
    private val tvLowFav: TextView by lazy { findViewById(R.id.tvLowFavRank) }
    /** レイアウト：ConstraintLayout：中位ランク */
    private val clMid: ConstraintLayout by lazy { findViewById(R.id.clMidRank) }
    /** レイアウト：TextView：中位ランク：タイトル */
    private val tvMidLabel: TextView by lazy { findViewById(R.id.tvMidLabelRank) }
    /** レイアウト：TextView：中位ランク：お気に入り数 */
    private val tvMidFav: TextView by lazy { findViewById(R.id.tvMidFavRank) }
    /** レイアウト：ConstraintLayout：高位ランク */
    private val clHigh: ConstraintLayout by lazy { findViewById(R.id.clHighRank) }
    /** レイアウト：TextView：高位ランク：タイトル */
    private val tvHighLabel: TextView by lazy { findViewById(R.id.tvHighLabelRank) }
    /** レイアウト：TextView：高位ランク：お気に入り数 */
    private val tvHighFav: TextView by lazy { findViewById(R.id.tvHighFavRank) }

    /** 通信クライアント：ランク */
    private val client: RankClient get() = clientBase as RankClient

    /**
     * The RankClient is assigned here rather than in onResume, so it exists before the first
     * onResume reads it through `client`; Android calls onCreate before onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank)

        // 通信クライアント
        clientBase = RankClient(this.myApp)

        // コールバック登録
        ibBack.setOnClickListener(this)
    }

    /**
     * The data is fetched in onResume, not onCreate, so returning to this screen from another one
     * reloads the ranking.
     */
    override fun onResume() {
        super.onResume()

        // トップ画面設定
        this.myApp.topActivity = this

        // オンライン確認
        if (isOffline()) {
            // Returning before showLoading means no loading indicator is opened, so there is
            // nothing for the callback to dismiss on this path.
            showOffline()
            return
        }

        // データ取得
        showLoading()
        // showLoading has to come first, because the callback below ends by dismissing `loading`
        // after both the success and the failure branch.
        client.pathDefault.httpPost(client.getDefaultParams()).responseJson {
                _, _, result ->

            // 通信成功
            if (result is Result.Success) {

                // obj() turns the JSON body into an object. The views are updated only when
                // isResponseNormal accepts that object; when it does not, every view keeps its
                // previous content and the callback goes straight to dismissing the loading
                // indicator.
                val jObj = result.value.obj()

                if (isResponseNormal(jObj, loadError)) {

                    // データ設定
                    val rank = client.parseRank(jObj)

                    // 自分
                    rank.myself.let { bitmap ->
                        if(bitmap != null) {
                            ivMyself.visibility = View.VISIBLE
                            // The bitmap is scaled to the view's width once the view is laid out.
                            ivMyself.post { ivMyself.setImageBitmap(
                                this.myApp.resizeBitmap(
                                    bitmap, ivMyself.width)) }
                        }
                        else {
                            // GONE, unlike INVISIBLE, also removes the view's space from the
                            // layout, so a missing image leaves no empty gap.
                            ivMyself.visibility = View.GONE
                        }
                    }

                    // 説明文
                    rank.description.let { bitmap ->
                        if(bitmap != null) {
                            ivDescription.visibility = View.VISIBLE
                            // This uses the same post-then-resize step as the self image, so the
                            // description is scaled to the view's measured width rather than to a
                            // width of zero before layout.
                            ivDescription.post { ivDescription.setImageBitmap(
                                this.myApp.resizeBitmap(
                                    bitmap, ivDescription.width)) }
                        }
                        else {
                            ivDescription.visibility = View.GONE
                        }
                    }

                    // 現在お気に入り数
                    tvCurrentFav.text = rank.currentFav.toString()

                    // 各ランク
                    RankKind.values().forEach { rankKind ->
                        rank.kind[rankKind].let { pair ->
                            // 存在あり
                            if (pair != null) {
                                // For example, a LOW entry of ("A", 12) shows clLow with the label
                                // "A" and the count "12".
                                val (name, fav) = pair
                                // Only LOW, MIDDLE and HIGH have rows on this screen, so any other
                                // RankKind value falls into the empty else branch and is ignored.
                                when (rankKind) {
                                    RankKind.LOW -> {
                                        clLow.visibility = View.VISIBLE
                                        tvLowLabel.text = name
                                        tvLowFav.text = fav.toString()
                                    }
                                    RankKind.MIDDLE -> {
                                        clMid.visibility = View.VISIBLE
                                        tvMidLabel.text = name
                                        tvMidFav.text = fav.toString()
                                    }
                                    RankKind.HIGH -> {
                                        clHigh.visibility = View.VISIBLE
                                        tvHighLabel.text = name
                                        tvHighFav.text = fav.toString()
                                    }
                                    else -> {}
                                }
                            }
                            // 存在なし
                            else {
                                // A rank missing from the reply hides its whole container. A reply
                                // with only LOW and HIGH therefore shows two rows, with the middle
                                // one collapsed.
                                when (rankKind) {
                                    RankKind.LOW ->
                                        clLow.visibility = View.GONE
                                    RankKind.MIDDLE ->
                                        clMid.visibility = View.GONE
                                    RankKind.HIGH ->
                                        clHigh.visibility = View.GONE
                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }
            // 通信失敗
            else if (result is Result.Failure) {
                // On a transport or parse failure, no view is touched and loadError is passed to
                // showServerError.
                showServerError(loadError)
            }

            // ローディングOFF
            loading.dismiss()
        }
    }

    /**
     * The back button calls close(true). Clicks on any other view id go to the base class handler.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ibBackRank ->
                this.close(true)
            else ->
                super.onClick(v)
        }
    }
}
