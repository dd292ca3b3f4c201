/*
 * Shows and edits the signed-in user's own profile: photo, nickname and self-introduction.
 * onCreate creates the SelfProfileClient, wires the listeners and, when online, posts the default
 * params to fetch the profile, then fills the views. The update button is enabled after a normal
 * fetch and dimmed after a failed one. Picking a photo goes through resultLauncher, which decodes
 * and resizes the image into myPhoto. The update button checks both text fields against limits in
 * client.system, posts myPhoto with the text, and refreshes the views from the reply. myPhoto is
 * the state shared by loading, picking and updating.
 */
package xyz.melranor.app.pparo.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.io.IOException
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.entity.ImageDialogData
import xyz.melranor.app.pparo.model.net.SelfProfileClient
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.ImageDialog

class SelfProfileActivity : ActivityBase() {

    // 変数====================================================================================
    private var myPhoto: Bitmap? = null
    /**
     * Passed to isResponseNormal and showServerError when fetching the profile fails; updateError
     * plays the same role for the update request.
     */
    private val loadError = "プロフィールを取得できません"
    private val updateError = "プロフィールを更新できません"

    // ビュー==================================================================================
    private val clContainer: ConstraintLayout by lazy { findViewById(R.id.clContainerSfpf) }
    /**
     * These views are lazy, so findViewById runs on first use; they must not be read before
     * setContentView in onCreate, or no view would be found.
     */
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackSfpf) }
    private val ivPhoto: ImageView by lazy { findViewById(R.id.ivPhotoSfpf) }
    private val vSelector: View by lazy { findViewById(R.id.vSelectorSfpf) }
    private val etNickname: EditText by lazy { findViewById(R.id.etNicknameSfpf) }
    private val etComment: EditText by lazy { findViewById(R.id.etCommentSfpf) }
    private val btUpdate: Button by lazy { findViewById(R.id.btUpdateSfpf) }

    // ランチャ=================================================================================
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // 画像抽出
            var bitmap: Bitmap? = null
            // When the picker returns no intent or no uri, nothing is decoded and bitmap stays
            // null.
            result.data?.also { data ->
                data.data?.also { uri ->
                    try {
                        // On API 29 and above an ImageDecoder source is built; on older versions
                        // source is null, which selects the MediaStore path on the next line.
                        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ImageDecoder.createSource(contentResolver, uri)
                        } else {
                            null
                        }
                        // decodeBitmap returns a non-null bitmap, so the Elvis fallback only runs
                        // when source is null, that is below API 29.
                        val work = source?.run { ImageDecoder.decodeBitmap(this) } ?: MediaStore.Images.Media.getBitmap(contentResolver, uri)
                        // ImageDecoder already applies the EXIF rotation; on the older path the
                        // angle is read from the uri and passed to resizeBitmap, so the stored
                        // photo comes out upright at the size set by profImageSize.
                        val degree = if (source != null) 0f else myApp.getImageRotateDegree(uri)
                        bitmap = myApp.resizeBitmap(work, client.system.profImageSize, degree)
                    }
                    catch (e: IOException) {
                        // An IOException from either decoder lands here, leaving bitmap null.
                        showToast("画像を取得できません")
                    }
                }
            }
            // プロフィール写真を更新
            myPhoto = bitmap
            // ivPhoto changes only when a bitmap was produced.
            myPhoto?.also { photo -> ivPhoto.setImageBitmap(photo) }
        }
    }

    // 共通====================================================================================
    private val client: SelfProfileClient
        get() = clientBase as SelfProfileClient

    // 画面ライフサイクル==========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * 初期化
         */
        setContentView(R.layout.activity_self_profile)
        // clientBase must be assigned before anything reads client, because that getter casts
        // clientBase to SelfProfileClient on each access.
        clientBase = SelfProfileClient(myApp)
        ibBack.setOnClickListener(this)
        vSelector.setOnClickListener(this)
        btUpdate.setOnClickListener(this)
        clContainer.setOnTouchListener(this)
        // The two text field ids are registered with the base class's arrKeyboards list, next to
        // the focus and touch listeners handled by this activity.
        arrKeyboards.addAll(listOf(R.id.etNicknameSfpf, R.id.etCommentSfpf))
        etNickname.onFocusChangeListener = this
        etComment.onFocusChangeListener = this

        /**
         * オフラインの場合
         */
        if (isOffline()) {
            // Offline, the fetch is skipped, so the fields stay empty and btUpdate keeps its
            // layout state; onResume shows the offline notice.
            return
        }

        /**
         * 自分のプロフィール取得:成功時プロフィールを画面に表示し、更新ボタンを有効化
         */
        showLoading()
        // The responseJson callback handles both outcomes, and each branch yields the Boolean that
        // decides the button state below.
        client.pathDefault.httpPost(client.getDefaultParams()).responseJson { _, _, result ->
            val loaded: Boolean = when (result) {
                is Result.Success -> {
                    val json = result.value.obj()
                    if (isResponseNormal(json, loadError)) {
                        // プロフィールを画面に表示
                        val response = client.parseSelfProfile(json)
                        ivPhoto.setImageBitmap(response.photo)
                        // The nickname comes from myApp.mySelf, not from the parsed response; the
                        // comment comes from the response.
                        etNickname.setText(myApp.mySelf.name)
                        etComment.setText(response.comment)
                        // ivPhoto shows response.photo either way, but myPhoto keeps it only when
                        // hasPhoto is true, so getUpdateParams receives null for an account
                        // without a photo.
                        myPhoto = if (response.hasPhoto) response.photo else null
                        true
                    } else {
                        false
                    }
                }
                is Result.Failure -> {
                    showServerError(loadError)
                    false
                }
            }
            btUpdate.isEnabled = loaded
            // A failed load leaves the button disabled and drawn at half opacity; loading is
            // dismissed after every outcome.
            btUpdate.alpha = if (loaded) 1.0f else 0.5f
            loading.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // topActivity is set on every resume, so it points to this screen while it is in front.
        myApp.topActivity = this
        if (isOffline()) {
            showOffline()
        }
    }

    // イベント処理============================================================================
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            // 戻るボタン
            R.id.ibBackSfpf -> close(true)
            // 写真
            R.id.vSelectorSfpf -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpg", "image/jpeg", "image/png"))
                }
                resultLauncher.launch(Intent.createChooser(intent, getString(R.string.txt_choose_self_profile)))
            }
            // 更新ボタン
            R.id.btUpdateSfpf -> {
                // One dialog object is shared by all checks. Each failing check fills in its
                // message, shows the dialog and returns, so only the first problem is reported.
                // Example: with a blank nickname and an overlong comment, only the nickname
                // message appears.
                val alert = getString(R.string.dlg_btn_ok).let { GeneralDialogData("入力エラー", "", R.color.text_caution, it) }
                // ニックネーム
                val nickname = etNickname.text.toString()
                if (nickname.isBlank()) {
                    alert.message = "ニックネームを入力してください"; showGeneralDialog(alert); return
                }
                // length counts UTF-16 chars. Example: with nicknameLength 10, an 11-char nickname
                // is rejected, while 10 chars pass.
                if (nickname.length > client.system.nicknameLength) {
                    alert.message = "ニックネームは${client.system.nicknameLength}文字以内で指定してください"; showGeneralDialog(alert); return
                }
                // 自己紹介
                val comment = etComment.text.toString()
                if (comment.isBlank()) {
                    alert.message = "自己紹介を入力してください"; showGeneralDialog(alert); return
                }
                if (comment.length > client.system.commentLength) {
                    alert.message = "自己紹介は${client.system.commentLength}文字以内で指定してください"; showGeneralDialog(alert); return
                }
                /**
                 * オフラインの場合:オフライン表示
                 */
                if (isOffline()) {
                    showOffline()
                    return
                }
                /**
                 * プロフィール更新:成功時プロフィールを画面に表示
                 */
                showLoading()
                // myPhoto is null when no photo was loaded or picked; getUpdateParams receives it
                // as it stands, with the trimmed-free text of both fields.
                client.pathUpdate.httpPost(client.getUpdateParams(myPhoto, nickname, comment)).responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, updateError)) {
                                // プロフィールを画面に表示して結果を表示
                                val (response, errorMessage) = client.parseUpdateProfile(json)
                                if (errorMessage.isBlank()) {
                                    ivPhoto.setImageBitmap(response.photo)
                                    etNickname.setText(myApp.mySelf.name)
                                    etComment.setText(response.comment)
                                    // Same rule as the initial load: the displayed photo is always
                                    // replaced, but myPhoto keeps it only when hasPhoto is true.
                                    myPhoto = if (response.hasPhoto) response.photo else null
                                    // 初回写真登録時:ボーナス情報を表示
                                    if (response.hasPhoto && response.firstBonus > 0) {
                                        // A reply with a photo and a positive firstBonus, for
                                        // example 50, shows the bonus image dialog with "50ポイント";
                                        // any other success shows the plain completion dialog.
                                        ImageDialogData(
                                            R.drawable.img_bonus_prfphoto_complete,
                                            "無料ポイントGET!\n${response.firstBonus}ポイントを追加しました",
                                            R.color.text_general,
                                            getString(R.string.dlg_btn_ok)
                                        ).also{ dialogData ->
                                            ImageDialog().also{ dialog ->
                                                dialog.setDialogParams(dialogData)
                                                // The dialog cannot be cancelled, so it stays up
                                                // until its OK button is pressed.
                                                dialog.isCancelable = false
                                                dialog.show(supportFragmentManager, getString(R.string.dlg_tag_image))
                                            }
                                        }
                                    }
                                    // 初回写真登録以外:通常メッセージを表示して終了
                                    else {
                                        GeneralDialogData(
                                            "更新完了", "プロフィールが更新されました。",
                                            R.color.text_general, getString(R.string.dlg_btn_ok)
                                        ).also{ dialogData -> showGeneralDialog(dialogData) }
                                    }
                                }
                                // 入力NGの場合:更新エラー
                                else {
                                    // The server-supplied errorMessage is shown as it stands, in
                                    // the caution color.
                                    GeneralDialogData(
                                        "更新エラー", errorMessage,
                                        R.color.text_caution, getString(R.string.dlg_btn_ok)
                                    ).also{ dialogData -> showGeneralDialog(dialogData) }
                                }
                            }
                        }
                        is Result.Failure -> {
                            showServerError(updateError)
                        }
                    }
                    // Runs after success, input error and network failure alike, so the loading
                    // indicator never stays up.
                    loading.dismiss()
                }
            }
        }
    }
}
