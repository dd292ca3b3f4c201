/*
 * Shows another user's profile fetched from the server and lets the viewer toggle bookmark and
 * favorite, open personal settings, or start a private chat. onCreate wires the click listeners,
 * posts the profile request and, once the response parses, stores it in `profile` and fills the
 * views through createProfile. A tap on bookmark or favorite records the view id in `buttonId` and
 * opens a ConfirmDialog, and onPositiveClicked later reads that id to choose which request to
 * send. Both child screens report back through callbackResultFor, which closes this screen and
 * passes a block flag on to its caller.
 */
package xyz.melranor.app.pparo.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.BrowseProfile
import xyz.melranor.app.pparo.model.entity.ConfirmDialogData
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.BrowseProfileClient
import xyz.melranor.app.pparo.openAnim
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.ConfirmDialog
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.util.BrowseAppealAdapter
import xyz.melranor.app.pparo.ui.view.NoScrollListView

//<<Browse画面ーBrowseProfileActivity>>//////////////////////////////////////////
class BrowseProfileActivity :
    ActivityBase(),
    ConfirmDialog.DialogCallbackListener
{
    //非同期処理参照用属性
    private val client: BrowseProfileClient
        get() = clientBase as BrowseProfileClient

    //その他定数
    private val codePersonalSetting = 1 //結果コード
    private val codeMessage = 2
    // These messages go to isResponseNormal and showServerError so each kind of request reports
    // its own failure text.
    private val loadError = "プロフィールを取得できません"
    private val favoriteError = "いいねを操作できません"
    private val bookmarkError = "お気に入りを操作できません"

    //オブジェクト参照用属性
    private lateinit var adapter: BrowseAppealAdapter
    // The dialog callbacks take no arguments, so this is the only link from onClick to
    // onPositiveClicked; 0 means no pending confirmation.
    private var buttonId = 0 //確認ダイアログで押下されたボタンのId
    // Stays null until the profile request succeeds; every handler returns early while it is null,
    // so taps before loading do nothing.
    private var profile: BrowseProfile? = null //人物プロフィール

    //View参照用属性
    private val tvHeader: TextView by lazy { findViewById<TextView>(R.id.tvHeaderBwPf) }
    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackBwPf) }
    private val ibForward: ImageButton by lazy { findViewById<ImageButton>(R.id.ibForwardBwPf) }
    private val ivPhoto: ImageView by lazy { findViewById<ImageView>(R.id.ivPhotoBwPf) }
    private val tvPref: TextView by lazy { findViewById<TextView>(R.id.tvPrefBwPf) }
    private val tvAge: TextView by lazy { findViewById<TextView>(R.id.tvAgeBwPf) }
    private val tvSex: TextView by lazy { findViewById<TextView>(R.id.tvSexBwPf) }
    private val vFavorite: View by lazy { findViewById<View>(R.id.vFavoriteBwPf) }
    private val ivFavorite: ImageView by lazy { findViewById<ImageView>(R.id.ivFavoriteBwPf) }
    private val vTalk: View by lazy { findViewById<View>(R.id.vTalkBwPf) }
    private val ivTalk: ImageView by lazy { findViewById<ImageView>(R.id.ivTalkBwPf) }
    private val vBookmark: View by lazy { findViewById<View>(R.id.vBookmarkBwPf) }
    private val ivBookmark: ImageView by lazy { findViewById<ImageView>(R.id.ivBookmarkBwPf) }
    private val tvComment: TextView by lazy { findViewById<TextView>(R.id.tvCommentBwPf) }
    private val tvAppeal: TextView by lazy { findViewById<TextView>(R.id.tvAplLabelBwPf) }
    private val nslvAppeal: NoScrollListView by lazy { findViewById<NoScrollListView>(R.id.nslvAppealBwPf) }

    //固定Intent Result生成
    private val resultSetting = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        callbackResultFor(result)
    }
    // Both launchers are created as field initializers because registerForActivityResult must be
    // called before the activity starts; they share one result handler.
    private val resultMessage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        callbackResultFor(result)
    }

    //<セットアップ群>//////////////////////////////////////////////////////////
    //＜画面生成時処理＞////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_profile)

        // The `client` getter casts clientBase, so this assignment must come before any use of
        // `client` below.
        clientBase = BrowseProfileClient(myApp)

        //タップイベントセット
        ibBack.setOnClickListener(this)
        ibForward.setOnClickListener(this)
        vFavorite.setOnClickListener(this)
        vBookmark.setOnClickListener(this)

        //トークボタン
        //トークのライフサイクルオーナーが対象Activityでない場合、制御を行い有効にする
        val privateChat =  myApp.topActivity is MessageActivity
        // topActivity still names the previous screen here because onResume has not yet set it to
        // this one; when opened from MessageActivity, the talk box is greyed and gets no listener,
        // so its taps never reach onClick.
        if (privateChat) {
            vTalk.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.button_disabled, null))
            ivTalk.setImageResource(R.drawable.ic_prf_chat_disable)
        } else {
            vTalk.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.bg_browse, null))
            vTalk.setOnClickListener(this)
            ivTalk.setImageResource(R.drawable.ic_prf_chat_enable)
        }

        //アピールをまとめるアダプタ
        adapter = BrowseAppealAdapter(this, arrayListOf())
        // Starts empty; createProfile replaces its list once the profile arrives.
        nslvAppeal.adapter = adapter

        //人物プロフィール取得
        if (!isOffline()) {
            // When offline no request is made and profile stays null, so every button stays inert;
            // onResume shows the offline notice.
            val targetId = getTargetId()
            showLoading()
            // A normal response stores and renders the profile, an abnormal one finishes the
            // screen, and a transport failure shows an error but leaves the empty screen open; the
            // loading indicator is dismissed in every branch.
            client.pathDefault.httpPost(client.getDefaultParams(targetId)).responseJson { _, _, result ->
                if (result is Result.Success) {
                    val json = result.value.obj()
                    if (isResponseNormal(json, loadError)) {
                        profile = client.parseBrowseProfile(json)
                        createProfile()
                    } else {
                        finish()
                    }
                } else if (result is Result.Failure) {
                    showServerError(loadError)
                }
                loading.dismiss()
            }
        }
    }

    //<オーバーライド群>////////////////////////////////////////////////////////
    //＜復帰処理＞//////////////////////////////////////////////////////////////
    override fun onResume() {
        super.onResume()
        // Other screens read this record, as onCreate here does, to learn which activity is in
        // front.
        myApp.topActivity = this
        if (isOffline()) showOffline()
    }

    //＜クリックリスナ＞////////////////////////////////////////////////////////
    override fun onClick(v: View?) {
        if (v == null) return
        // A local copy lets the branches below use a non-null profile even though the field is
        // mutable.
        val profile = profile ?: return
        // Stored for every button, but only bookmark and favorite open a dialog that reads it
        // afterwards.
        buttonId = v.id //押下ボタンを取得します
        when (buttonId) {
            //戻る（現Activityクローズ）
            R.id.ibBackBwPf -> close(true)
            //人物設定画面へ移行
            R.id.ibForwardBwPf -> {
                Intent(this, PersonalSettingActivity::class.java).also {
                    it.putExtra(getString(R.string.intent_target_id), profile.id)
                    it.putExtra(getString(R.string.intent_target_name), profile.name)
                    // The settings screen's result goes to callbackResultFor, which may close this
                    // screen.
                    resultSetting.launch(it)
                    openAnim(true)
                }
            }
            //お気に入り登録・解除
            R.id.vBookmarkBwPf -> {
                // The wording follows the current state: if already bookmarked, the dialog offers
                // removal, otherwise it offers adding.
                val (subject, body) =
                    if (profile.isBookmark) "お気に入りを解除します" to "お気に入りを解除してもよろしいですか？"
                    else "お気に入りに追加します" to "お気に入りに追加してもよろしいですか？"
                val oks = getString(R.string.dlg_btn_ok)
                val cls = getString(R.string.dlg_btn_cancel)
                val data = ConfirmDialogData(subject, body, R.color.text_general, oks, cls)
                // Not cancelable, so the user must answer with OK or Cancel, and each callback
                // clears buttonId.
                ConfirmDialog().apply {
                    setDialogParams(data)
                    isCancelable = false
                    myListener = this@BrowseProfileActivity
                    show(supportFragmentManager, this@BrowseProfileActivity.getString(R.string.dlg_tag_confirm))
                }
            }
            //いいね機能
            R.id.vFavoriteBwPf -> {
                val (subject, body) =
                    if (profile.isFavorite) "いいねを解除します" to "いいねを解除してもよろしいですか？"
                    else "いいねを送信します" to "いいねを送信してもよろしいですか？"
                val oks = getString(R.string.dlg_btn_ok)
                val cls = getString(R.string.dlg_btn_cancel)
                val data = ConfirmDialogData(subject, body, R.color.text_general, oks, cls)
                ConfirmDialog().apply {
                    setDialogParams(data)
                    isCancelable = false
                    myListener = this@BrowseProfileActivity
                    show(supportFragmentManager, this@BrowseProfileActivity.getString(R.string.dlg_tag_confirm))
                }
            }
            //個別メッセージ画面へ移行
            R.id.vTalkBwPf -> {
                Intent(this, MessageActivity::class.java).also {
                    it.putExtra(getString(R.string.intent_target_id), profile.id)
                    // Like settings, the message screen reports back through callbackResultFor.
                    resultMessage.launch(it)
                    openAnim(true)
                }
            }
            else -> super.onClick(v)
        }
    }

    //＜ダイアログクリックリスナ＞//////////////////////////////////////////////
    override fun onPositiveClicked() {
        // Offline leaves the flags unchanged and clears the pending button so no request is sent.
        if (isOffline()) {
            showOffline()
            buttonId = 0
            return
        }
        val profile = profile ?: return
        when (buttonId) {
            R.id.vBookmarkBwPf -> {
                showLoading()
                // The endpoint is chosen from the state before the change; the flag flips only
                // after the server answers normally, so a rejected call leaves the UI unchanged.
                val path = if (profile.isBookmark) client.pathReleaseBookmark else client.pathAddBookmark
                path.httpPost(client.getBookmarkParams(profile.id)).responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val json = result.value.obj()
                        if (isResponseNormal(json, bookmarkError)) {
                            profile.isBookmark = !profile.isBookmark
                            optimizeBookmarkShow()
                            // The text is based on the new flag: true after the flip means an add
                            // succeeded.
                            val message = if (profile.isBookmark) "追加しました" else "解除しました"
                            showToast(message)
                        }
                    } else if (result is Result.Failure) {
                        showServerError(bookmarkError)
                    }
                    loading.dismiss()
                }
            }
            R.id.vFavoriteBwPf -> {
                showLoading()
                // As with bookmarks, the current flag chooses between the release and add
                // endpoints.
                val path = if (profile.isFavorite) client.pathReleaseFavorite else client.pathAddFavorite
                path.httpPost(client.getFavoriteParams(profile.id)).responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val json = result.value.obj()
                        if (isResponseNormal(json, favoriteError)) {
                            // Flipping first means a true value below marks a completed add
                            // request and false a release.
                            profile.isFavorite = !profile.isFavorite
                            if (profile.isFavorite) {
                                // The first value reports a shortage of points; the second reports
                                // that a free ticket was used for this like.
                                val (isPoint, isFree)= client.parseAddFavorite(json)
                                if (isPoint) {
                                    //ポイント不足の場合、ポイント購入ダイアログを表示して促す
                                    profile.isFavorite = !profile.isFavorite
                                    //ポイント購入ダイアログ
                                    val (header, ok) = getString(R.string.dlg_header_point_short) to getString(R.string.dlg_btn_ok)
                                    val body = "いいね送信に必要なポイントが不足しています"
                                    val data = GeneralDialogData(header, body, R.color.text_caution, ok)
                                    showGeneralDialog(data, false, object : GeneralDialog.DialogCallbackListener {
                                        override fun onPositiveClicked() {
                                            // Pressing OK in the shortage dialog leads to the
                                            // purchase flow.
                                            showPurchase()
                                        }
                                    })
                                } else {
                                    val message =
                                        if (isFree) "無料チケットを使用していいねを送信しました"
                                        else "いいねを送信しました"
                                    showToast(message)
                                }
                            } else {
                                showToast("解除しました")
                            }
                            // Runs after every normal response, so the icon always matches the
                            // final flag, including a reverted one.
                            optimizeFavoriteShow()
                        }
                    } else if (result is Result.Failure) {
                        showServerError(favoriteError)
                    }
                    loading.dismiss()
                }
            }
        }
        // Cleared as soon as the requests are sent; the response callbacks use the captured
        // profile, not buttonId, so clearing it does not affect them.
        buttonId = 0
    }

    override fun onNegativeClicked() {
        // Cancel sends no request and just drops the pending button.
        buttonId = 0
    }

    //<Viewセットアップ群>//////////////////////////////////////////////////////
    //＜いいね表示最適化＞//////////////////////////////////////////////////////////
    private fun optimizeFavoriteShow() {
        // Before loading there is nothing to draw, so the default layout stays.
        val profile = profile ?: return
        //いいね状態
        val (boxColor, likeImage) =
            if (profile.isFavorite) R.color.bg_favorite_active to R.drawable.ic_prf_kininaru_enable
            else R.color.bg_browse to R.drawable.ic_prf_kininaru_disable
        // For example, isFavorite true gives the active background with the enabled icon, and
        // false gives the normal browse background with the disabled icon.
        vFavorite.setBackgroundResource(boxColor)
        ivFavorite.setImageResource(likeImage)
    }

    //＜お気に入り表示最適化＞//////////////////////////////////////////////////////
    private fun optimizeBookmarkShow() {
        val profile = profile ?: return
        //お気に入り登録状態
        val (boxColor, bookmarkImage) =
            if (profile.isBookmark) R.color.bg_bookmark_active to R.drawable.ic_prf_favorite_enable
            else R.color.bg_browse to R.drawable.ic_prf_favorite_disable
        // Same mapping as favorites: bookmarked gets the active colour and enabled icon.
        vBookmark.setBackgroundResource(boxColor)
        ivBookmark.setImageResource(bookmarkImage)
    }

    //＜プロフィールセットアップ＞//////////////////////////////////////////////
    private fun createProfile() {
        profile?.let {
            tvHeader.text = it.name
            ivPhoto.setImageBitmap(it.photo)
            // The city is appended only if the viewer's own cityDisplay setting is on, with no
            // separator, so the prefecture and city run together.
            val pref = "${it.pref}${if (myApp.mySelf.cityDisplay) it.city else ""}"
            // The number gets the Japanese age suffix, for example 25 becomes "25歳".
            val age = "${it.age}歳"
            tvPref.text = pref
            tvAge.text = age
            tvSex.text = it.sex.text
            optimizeFavoriteShow()
            optimizeBookmarkShow()
            tvComment.text = it.comment
            val alignmentList: MutableList<Pair<String, String>> = mutableListOf()
            // Each appeal entry is destructured as an enabled flag and two texts; only enabled
            // entries pass on to the adapter as text pairs.
            it.appeal.forEach { (enabled, top, bottom) ->
                if (enabled) alignmentList.add(top to bottom)
            }
            // Clearing before adding keeps a second call from duplicating rows, and
            // notifyDataSetChanged makes the list redraw.
            adapter.myList.apply {
                clear()
                addAll(alignmentList)
            }
            adapter.notifyDataSetChanged()
            // The label and list are shown or hidden together; with no enabled appeals, both
            // collapse.
            val visibility = if (alignmentList.isNotEmpty()) View.VISIBLE else View.GONE
            tvAppeal.visibility = visibility
            nslvAppeal.visibility = visibility
        }
    }

    //＜結果返却用＞////////////////////////////////////////////////////////////////////////////
    private fun callbackResultFor(result: ActivityResult) {
        //ブロックした場合は遷移元へ終了を報告
        if (result.resultCode == Activity.RESULT_OK) {
            // An OK result without data is ignored, and any other result code is ignored too.
            val blockResultData = result.data ?: return
            val isBlock = blockResultData.getBooleanExtra(getString(R.string.intent_is_block), false)
            // Only a true block flag closes this screen; it passes RESULT_OK with the same flag to
            // the caller, which can then react to the block.
            if (isBlock) {
                Intent().apply {
                    putExtra(getString(R.string.intent_is_block), isBlock)
                    setResult(Activity.RESULT_OK, this)
                    close(true)
                }
            }
        }
    }

}
