/*
 * Runs a one-to-one message screen: it loads the conversation with one target user, merges it into
 * the list adapter, and lets the user send text or a picked image or unlock a masked photo. Each
 * server call is a Fuel POST whose JSON callback updates the list, the dialogs and the loading
 * indicator. Sending and unlocking first record the chosen action in btnId (and the payload in
 * myMsg or the row in position); a ConfirmDialog then calls onPositiveClicked, which dispatches on
 * btnId. Every send or unlock ends by reloading the log. A background thread also reloads the log
 * every 60 seconds while the screen is resumed, and isMsgLoading keeps two reloads from
 * overlapping.
 */
package xyz.melranor.app.pparo.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import java.io.IOException
import kotlin.concurrent.thread
import xyz.melranor.app.pparo.MyLog
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.enumerate.MessageKind
import xyz.melranor.app.pparo.model.entity.ConfirmDialogData
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.MessageClient
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.openAnim
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.ConfirmDialog
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.util.MessageAdapter
import xyz.melranor.app.pparo.ui.util.MessageLogListener

/**
 * The client property casts clientBase to MessageClient, so it may only be read after onCreate has
 * assigned clientBase. The activity is its own click, touch, refresh, layout-change and
 * confirm-dialog listener, so every callback below runs against this one shared state.
 */
class MessageActivity : ActivityBase(), MessageLogListener,
    SwipyRefreshLayout.OnRefreshListener, View.OnLayoutChangeListener,
    ConfirmDialog.DialogCallbackListener {
    // クライアントAPI
    private val client: MessageClient
        get() = clientBase as MessageClient
    // 相手ユーザID
    var target: Long = 0L
        private set
    // 相手ユーザのアカウント種別
    private var isInfo = false

    // メッセージ画像の拡大表示時に使用
    private var position: Int? = null
    // システム文言
    private val loadError = "メッセージログを取得できません"
    private val sendError = "メッセージを送信できません"
    private val unmaskError = "写真を閲覧できません"
    private val browseError = "閲覧プロフィールを取得できません"

    // ダイアログ表示時(はいを押下)の表示内容
    // btnId: ボタン種別
    private var btnId: Int? = null
    // myMsg: 送信するメッセージ(テキストまたはbase64エンコードした画像)
    private var myMsg: String? = null

    // 画像送信画面(ギャラリー)を開く
    private val resultGallery =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled picker changes nothing. On a successful return, myMsg is overwritten,
            // and it stays null if there was no URI or decoding threw IOException. Because the
            // Activity Result API delivers this result before the activity resumes, onResume then
            // finds myMsg set and asks for confirmation before sending the image.
            if (it.resultCode == RESULT_OK) {
                var msgImage: String? = null
                var bitmap: Bitmap?
                try {
                    it.data?.data?.let { uri ->
                        bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val src = ImageDecoder.createSource(this.contentResolver, uri)
                            ImageDecoder.decodeBitmap(src)
                        } else {
                            MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                        }
                        // ImageDecoder already applies the EXIF rotation; the older path gets the
                        // degree read from the same URI, applied during the resize.
                        val degree = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0f else myApp.getImageRotateDegree(uri)
                        // On API 29 and above the degree is 0, so only the resize applies; on
                        // older releases the rotation read from the URI is applied during the same
                        // resize call.
                        bitmap = myApp.resizeBitmap(bitmap!!, client.system.msgImageSize, degree)
                        msgImage = myApp.bitmapToBase64(bitmap!!)
                    }
                } catch (ex: IOException) {
                    showToast("画像を取得できません")
                }
                // Whatever is stored here is the base64 payload that onPositiveClicked sends as an
                // IMAGE message when btnId is ibImageMsg.
                myMsg = msgImage
            }
        }

    // 相手をタップしたときに開くプロフィール閲覧画面の結果を受け取る
    private val resultBrowse =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                it.data?.apply {
                    // Only a true block flag from the profile screen is acted on: it is copied
                    // into this activity's own result and the screen closes, so the caller sees
                    // the same flag.
                    val isBlock = this.getBooleanExtra(getString(R.string.intent_is_block), false)
                    if (isBlock) {
                        val data = Intent().also { intent ->
                            intent.putExtra(getString(R.string.intent_is_block), isBlock)
                        }
                        setResult(Activity.RESULT_OK, data)
                        close(true)
                    }
                }
            }
        }

    /**
     * The adapter's myList is the single in-memory copy of the conversation. Both reload paths
     * merge into it in place, and onDelayLoadImage, photo taps and onLayoutChange index into it.
     */
    lateinit var adapter: MessageAdapter
    var isMsgLoading: Boolean = false

    /**
     * Holds the list size at the last auto-scroll, so onLayoutChange scrolls to the bottom only
     * when the number of messages has changed.
     */
    private var msgCount: Int = 0

    private val clRoot: ConstraintLayout by lazy { findViewById(R.id.clRootMsg) }
    val tvHeader: TextView by lazy { findViewById(R.id.tvHeaderMsg) }
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackMsg) }

    private val tvEmpty: TextView by lazy { findViewById(R.id.tvEmptyMsg) }
    private val srReload: SwipyRefreshLayout by lazy { findViewById(R.id.srReloadMsg) }
    private val lvMsg: ListView by lazy { findViewById(R.id.lvBodyMsg) }
    private val etMsg: EditText by lazy { findViewById(R.id.etTextMsg) }
    private val ibImage: ImageButton by lazy { findViewById(R.id.ibImageMsg) }
    private val ibSend: ImageButton by lazy { findViewById(R.id.ibSendMsg) }

    /**
     * Both observer fields are volatile because onResume and onPause write them on the main thread
     * while the observer thread reads and clears them.
     */
    @Volatile private var isObservable = false
    @Volatile private var thdObserve: Thread? = null
    /**
     * Milliseconds the observer sleeps between cycles, and also while the device is offline or a
     * load is already running.
     */
    private val waitObserve: Long = 60000
    private val hdlObserve = Handler(Looper.getMainLooper())

    /**
     * Wires views and listeners, builds the client, and reads the info flag and target before the
     * first loadMessageLog, because the request and the info-specific limits depend on both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        // APIクライアント生成
        clientBase = MessageClient(myApp)

        // ボタンなどにリスナー追加
        ibBack.setOnClickListener(this)
        ibImage.setOnClickListener(this)
        ibSend.setOnClickListener(this)
        // キーボードを仕舞う対象にVIEWとリスナーを追加
        clRoot.setOnTouchListener(this)
        arrKeyboards.add(R.id.etTextMsg)
        // キーボードを表示するVIEWにリスナーを追加
        etMsg.setOnFocusChangeListener(this)

        // 下スクロールしたときにロードするリスナを追加
        srReload.setOnRefreshListener(this)
        srReload.setColorSchemeColors(
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW
        )

        // メッセージ一覧表示リストの追加
        adapter = MessageAdapter(this, null, this, arrayListOf())
        // Setting the adapter's listener lets it call onDelayLoadImage for rows whose image was
        // not sent with the log.
        adapter.listener = this
        lvMsg.adapter = adapter
        // メッセージログが追加されたときのリスナー
        lvMsg.addOnLayoutChangeListener(this)

        // 情報提供者フラグ
        isInfo = intent.getBooleanExtra(getString(R.string.intent_is_info), false)
        // target must be set before loadMessageLog, since every request built by the client passes
        // it.
        target = getTargetId()
        loadMessageLog()
    }

    override fun onResume() {
        super.onResume()

        // トップのアクティビティをセット
        myApp.topActivity = this

        if (isOffline()) {
            showOffline()
        }

        // Both checks stop a second observer from starting. thdObserve is reset to null by onPause
        // and by the thread's finally block, after an interrupt or exit.
        if (!isObservable && thdObserve == null) {
            isObservable = true
            observeMessage()
        }

        // A non-null myMsg at resume time means an image came back from the picker, so the
        // image-send confirmation is shown. The dialog is not cancelable, so the user must answer
        // it: the positive button sends the image and the negative one clears myMsg.
        myMsg?.let {
            val btnPositive = getString(R.string.dlg_btn_ok)
            val btnNegative = getString(R.string.dlg_btn_cancel)
            val dialogParams = ConfirmDialogData(
                "メッセージ写真送信",
                "メッセージ写真送信を実行してよろしいですか？",
                R.color.text_general,
                btnPositive,
                btnNegative
            )
            val fragment = ConfirmDialog().also { fm ->
                fm.setDialogParams(dialogParams)
                fm.isCancelable = false
                fm.myListener = this
            }
            fragment.show(supportFragmentManager, getString(R.string.dlg_tag_confirm))
        }
    }

    /**
     * Interrupting the observer breaks its Thread.sleep, so the loop ends at once instead of
     * waiting up to a minute. Clearing thdObserve here lets the next onResume start a new thread
     * even before the old one finishes.
     */
    override fun onPause() {
        super.onPause()
        isObservable = false
        thdObserve?.interrupt()
        thdObserve = null
    }

    // タップ系処理
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackMsg -> {
                close(true)
            }
            R.id.civTargetMsg -> {
                // Accounts flagged as info cannot be browsed, so tapping them does nothing.
                if (isInfo) return

                showLoading()
                client.pathConsume.httpPost(client.getConsumeParams(target))
                    .responseJson { _, _, result ->
                        when (result) {
                            is Result.Success -> {
                                val jsonResponse = result.get().obj()
                                if (isResponseNormal(jsonResponse, browseError)) {
                                    val isStop = client.parseConsume(jsonResponse)
                                    // parseConsume returns true when the server stops the action,
                                    // which shows the point-shortage dialog. Otherwise the profile
                                    // screen opens, and its result is handled by resultBrowse.
                                    if (isStop) {
                                        showPointShorted("プロフィール閲覧")
                                    } else {
                                        val intent = Intent(this, BrowseProfileActivity::class.java)
                                        intent.putExtra(getString(R.string.intent_target_id), target)
                                        resultBrowse.launch(intent)
                                        openAnim(true)
                                    }
                                }
                            }
                            is Result.Failure -> {
                                showServerError(browseError)
                            }
                        }
                        loading.dismiss()
                    }
            }
            R.id.ibSendMsg -> {
                val btnPositive = getString(R.string.dlg_btn_ok)
                val params = GeneralDialogData("入力エラー", "", R.color.text_caution, btnPositive)

                // myMsg is assigned only after validation, so a refused text leaves it unset.
                val text = etMsg.text.toString()
                // Whitespace-only input counts as blank and is refused with an error dialog before
                // any length check.
                if (text.isBlank()) {
                    params.message = "送信メッセージを入力してください"
                    showGeneralDialog(params)
                    return
                }

                // Info accounts use a separate length limit. With a limit of 200, for example, a
                // 201-character text is refused and 200 characters pass.
                val msgLength =
                    if (isInfo) client.system.informationMsgLength else client.system.messageLength
                text.let {
                    if (it.length > msgLength) {
                        params.message = "送信メッセージは${msgLength}文字以内で指定してください"
                        showGeneralDialog(params)
                        return
                    }

                    // The validated text is kept in myMsg and the action in btnId until the dialog
                    // answers; the text field is cleared only when the user confirms.
                    myMsg = it
                    btnId = R.id.ibSendMsg
                    val btnNegative = getString(R.string.dlg_btn_cancel)
                    val dialogParams = ConfirmDialogData(
                        "メッセージ送信",
                        "メッセージ送信を実行してよろしいですか？",
                        R.color.text_general,
                        btnPositive,
                        btnNegative
                    )
                    val fragment = ConfirmDialog().also { fm ->
                        fm.setDialogParams(dialogParams)
                        fm.isCancelable = false
                        fm.myListener = this
                    }
                    fragment.show(supportFragmentManager, getString(R.string.dlg_tag_confirm))
                }
            }
            R.id.ibImageMsg -> {
                // btnId is set before the picker opens, so the confirmation raised in onResume
                // dispatches to an image send.
                btnId = R.id.ibImageMsg

                Intent(Intent.ACTION_OPEN_DOCUMENT).also {
                    it.addCategory(Intent.CATEGORY_OPENABLE)
                    it.type = "image/*"
                    val mime = arrayOf("image/jpg", "image/jpeg", "image/png")
                    it.putExtra(Intent.EXTRA_MIME_TYPES, mime)
                    resultGallery.launch(
                        Intent.createChooser(it, getString(R.string.txt_choose_message))
                    )
                }
            }
            R.id.ivMinePhotoMsg, R.id.ivTargetPhotoMsg -> {
                // The tapped photo view's tag is read as an index into adapter.myList. A browsable
                // message opens the enlarged image directly; otherwise the index is held in
                // position until the unlock dialog is answered.
                position = v.tag as Int
                position?.let {
                    val msg = adapter.myList[it]
                    if (msg.isBrowsable) {
                        // 本文表示可能:画像拡大表示
                        Intent(this, BrowseImageActivity::class.java).also { intent ->
                            intent.putExtra(getString(R.string.intent_msg_id), msg.id)
                            open(intent, false, false)
                        }
                    } else {
                        // 本文表示不可能
                        btnId = R.id.ivTargetPhotoMsg
                        // Taps on either the user's own photo or the target's photo set btnId to
                        // ivTargetPhotoMsg, so both lead to the same unlock path in
                        // onPositiveClicked.
                        val btnPositive = getString(R.string.dlg_btn_ok)
                        val btnNegative = getString(R.string.dlg_btn_cancel)
                        val dialogParams = ConfirmDialogData(
                            "メッセージ写真閲覧",
                            "メッセージ写真の閲覧を実行してよろしいですか？",
                            R.color.text_general,
                            btnPositive,
                            btnNegative
                        )
                        val fragment = ConfirmDialog().also { fm ->
                            fm.setDialogParams(dialogParams)
                            fm.isCancelable = false
                            fm.myListener = this
                        }
                        fragment.show(supportFragmentManager, getString(R.string.dlg_tag_confirm))
                    }
                }
            }
            else -> super.onClick(v)
        }
    }

    // 遅延ロード対象の画像を取得
    override fun onDelayLoadImage(id: Long) {
        if (isOffline()) {
            showOffline()
            return
        }

        // The response arrives after the request, by which time a reload may have replaced or
        // removed rows. The row is therefore found again by id rather than by position, and an id
        // that is no longer present (index -1) is ignored.
        client.pathLogImage.httpPost(client.getLogImageParams(id))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonResponse = result.get().obj()
                        if (isResponseNormal(jsonResponse, loadError)) {
                            val bitmap = client.parseLogImage(jsonResponse)
                            val idx = adapter.myList.map { it.id }.indexOf(id)
                            if (idx > -1) {
                                adapter.myList[idx].isDelayLoad = false
                                adapter.myList[idx].data = Pair("", bitmap)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                    is Result.Failure -> {
                        showServerError(loadError)
                    }
                }
                loading.dismiss()
            }
    }

    override fun onRefresh(direction: SwipyRefreshLayoutDirection?) {
        loadMessageLog()
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Example: if the list grows from 10 to 12 messages, the next layout posts a selection of
        // index 11 and records 12, so later layouts with 12 rows do not scroll again. The
        // selection is posted so it runs after the current layout pass.
        if (msgCount != adapter.myList.size) {
            lvMsg.post {
                lvMsg.setSelection(adapter.myList.size - 1)
                msgCount = adapter.myList.size
            }
        }
    }

    // ダイアログのはいボタンを押下
    override fun onPositiveClicked() {
        // Acts on the action recorded before the dialog opened. The text field is cleared only for
        // text sends. myMsg is not cleared here, because sendMessage clears it when its response
        // arrives.
        when (btnId) {
            R.id.ibSendMsg -> {
                myMsg?.let { msg ->
                    etMsg.text.clear()
                    sendMessage(MessageKind.TEXT, msg)
                }
            }
            R.id.ibImageMsg -> {
                myMsg?.let { msg ->
                    sendMessage(MessageKind.IMAGE, msg)
                }
            }
            R.id.ivTargetPhotoMsg -> {
                position?.let {
                    val msg = adapter.myList[it]
                    unmaskPhoto(msg.id)
                }
            }
        }
        // Resetting btnId and position means a later, unrelated dialog cannot repeat this action.
        btnId = null
        position = null
    }

    // ダイアログのいいえボタンを押下
    override fun onNegativeClicked() {
        // Cancelling drops the pending payload too, so onResume will not ask about the same image
        // again.
        btnId = null
        position = null
        myMsg = null
    }

    // 読み込み中でなければメッセージログを再読み込み
    fun reloadMessageLog() {
        // Public entry point that skips the call while a load (manual or observer) is running, so
        // two merges do not interleave.
        if (isMsgLoading) return
        loadMessageLog()
    }

    private fun loadMessageLog() {
        if (isOffline()) {
            showOffline()
            // A swipe refresh ends here too, so its indicator stops.
            if (srReload.isRefreshing) srReload.isRefreshing = false
            return
        }

        // メッセージ参加者(自分と相手)のメッセージ一覧を取得
        isMsgLoading = true

        if (!srReload.isRefreshing) {
            showLoading()
        }

        // The ids sent as excluded are the browsable messages whose image is already held (not
        // pending delay load). For returned image messages with no payload, the merge below reuses
        // the held bitmap.
        val excludeIds = adapter.myList.filter { !it.isDelayLoad && it.isBrowsable }.map { it.id }
        client.pathDefaultExcludeImage.httpPost(
            client.getDefaultExcludeImageParams(target, excludeIds)
        ).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val jsonResponse = result.get().obj()
                    if (isResponseNormal(jsonResponse, loadError)) {
                        // ヘッダ情報・プロフィール写真・メッセージ一覧を取得
                        val (info, profPhoto, messages) = client.parseMessage(jsonResponse)
                        // ユーザ情報表示
                        tvHeader.text = info
                        // プロフィール写真をアダプタに反映
                        adapter.profPhoto = profPhoto

                        // 最新の一覧にないメッセージを除いてアダプタにマージ
                        val lastIds = messages.map { it.id }
                        // Example: held ids [1,2,3] and returned ids [2,3,4] give [2,3] after
                        // removal. currentIds is taken once, so 2 and 3 are replaced at indices 0
                        // and 1 and 4 is appended, giving [2,3,4] in server order for existing
                        // rows. This is safe because replacements never shift indices and appends
                        // only go at the end.
                        adapter.myList.removeAll { !lastIds.contains(it.id) }
                        val currentIds = adapter.myList.map { it.id }
                        for (msg in messages) {
                            val idx = currentIds.indexOf(msg.id)
                            if (idx > -1) {
                                // メッセージID重複 --> 取得済みの画像があれば引き継ぐ
                                if (!msg.isText && msg.data.second == null) {
                                    // A held bitmap is reused only when browsability is unchanged,
                                    // so a photo unlocked or masked since the last load is not
                                    // shown from stale data.
                                    val tmpMsg = adapter.myList[idx]
                                    if (tmpMsg.isBrowsable == msg.isBrowsable) {
                                        (tmpMsg.data.second as? Bitmap)?.let {
                                            msg.isDelayLoad = false
                                            msg.data = Pair("", it)
                                        }
                                    }
                                }
                                adapter.myList[idx] = msg
                            } else {
                                // 新規メッセージ --> リストに追加
                                adapter.myList.add(msg)
                            }
                        }
                        // 一覧をリロード
                        adapter.notifyDataSetChanged()
                    }
                }
                is Result.Failure -> {
                    showServerError(loadError)
                }
            }

            // メッセージログがないときはメッセージログの無い旨表示
            optimizeContentsVisibility()

            // The indicator that was started is the one that stops: a swipe refresh ends its
            // spinner, and otherwise the loading dialog shown above is dismissed.
            if (srReload.isRefreshing) {
                srReload.isRefreshing = false
            } else {
                loading.dismiss()
            }

            // Cleared last, in success and failure alike, so the observer and reloadMessageLog can
            // load again.
            isMsgLoading = false
        }
    }

    private fun sendMessage(kind: MessageKind, data: String) {
        if (isOffline()) {
            showOffline()
            return
        }

        showLoading()

        // The payload is the raw text for TEXT messages or the base64 image for IMAGE messages.
        // parseSend yields a stop flag (point shortage) and a free flag (free ticket used), and
        // the stop flag takes priority.
        client.pathSend.httpPost(client.getSendParams(target, kind, data))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonResponse = result.get().obj()
                        if (isResponseNormal(jsonResponse, sendError)) {
                            val (isStop, isFree) = client.parseSend(jsonResponse)
                            when {
                                isStop -> showPointShorted("送信")
                                isFree -> showToast("無料チケットを使用して送信しました")
                                else -> showToast("送信しました")
                            }
                        }
                    }
                    is Result.Failure -> {
                        showServerError(sendError)
                    }
                }
                // myMsg is cleared whatever the outcome, so a resume after a failed image send
                // does not ask to send it again. The log is reloaded so a successful message
                // appears in the list.
                myMsg = null
                loading.dismiss()
                // メッセージログを再読み込み
                loadMessageLog()
            }
    }

    private fun unmaskPhoto(msgId: Long) {
        if (isOffline()) {
            showOffline()
            return
        }

        showLoading()

        client.pathUnmask.httpPost(client.getUnmaskParams(target, msgId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonResponse = result.get().obj()
                        if (isResponseNormal(jsonResponse, unmaskError)) {
                            // A true result from parseConsume means the unlock was stopped for
                            // lack of points. Otherwise the reload below brings the message back
                            // as browsable.
                            if (client.parseConsume(jsonResponse)) {
                                showPointShorted("閲覧")
                            } else {
                                showToast("閲覧可能にしました")
                            }
                        }
                    }
                    is Result.Failure -> {
                        showServerError(unmaskError)
                    }
                }
                loading.dismiss()
                // メッセージログを再読み込み
                loadMessageLog()
            }
    }

    private fun observeMessage() {
        // 監視スレッドが未起動なら起動
        if (thdObserve != null) return

        // Each cycle either sleeps because the device is offline or a load is running, or posts
        // one reload to the main thread and then sleeps 60 seconds. The posted work repeats the
        // merge used in loadMessageLog, but it shows no loading dialog and does not touch the
        // swipe indicator.
        thdObserve = thread {
            MyLog.i("MessageActivity", "LoopThread Start")
            try {
                while (isObservable) {
                    // isMsgLoading is checked again on the main thread only implicitly, because
                    // the posted block sets it at once; a manual load that starts between this
                    // check and the post can still run alongside it.
                    if (isOffline() || isMsgLoading) {
                        Thread.sleep(waitObserve)
                        continue
                    }

                    // The request and the merge run on the main thread because they read and
                    // change the adapter and the views.
                    hdlObserve.post {
                        isMsgLoading = true

                        val excludeIds =
                            adapter.myList.filter { !it.isDelayLoad && it.isBrowsable }
                                .map { it.id }
                        client.pathDefaultExcludeImage.httpPost(
                            client.getDefaultExcludeImageParams(target, excludeIds)
                        ).responseJson { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val jsonResponse = result.get().obj()
                                    if (isResponseNormal(jsonResponse, loadError)) {
                                        // ヘッダ情報・プロフィール写真・メッセージ一覧を取得
                                        val (info, profPhoto, messages) =
                                            client.parseMessage(jsonResponse)
                                        // ユーザ情報表示
                                        tvHeader.text = info
                                        // プロフィール写真をアダプタに反映
                                        adapter.profPhoto = profPhoto

                                        // 最新の一覧にないメッセージを除いてアダプタにマージ
                                        val lastIds = messages.map { it.id }
                                        adapter.myList.removeAll { !lastIds.contains(it.id) }
                                        val currentIds = adapter.myList.map { it.id }
                                        for (msg in messages) {
                                            val idx = currentIds.indexOf(msg.id)
                                            if (idx > -1) {
                                                // メッセージID重複 --> 取得済みの画像があれば引き継ぐ
                                                if (!msg.isText && msg.data.second == null) {
                                                    val tmpMsg = adapter.myList[idx]
                                                    if (tmpMsg.isBrowsable == msg.isBrowsable) {
                                                        (tmpMsg.data.second as? Bitmap)?.let { bmp ->
                                                            msg.isDelayLoad = false
                                                            msg.data = Pair("", bmp)
                                                        }
                                                    }
                                                }
                                                adapter.myList[idx] = msg
                                            } else {
                                                // 新規メッセージ --> リストに追加
                                                adapter.myList.add(msg)
                                            }
                                        }
                                        // 一覧をリロード
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                                is Result.Failure -> {
                                    showServerError(loadError)
                                }
                            }

                            // メッセージログがないときはメッセージログの無い旨表示
                            optimizeContentsVisibility()

                            isMsgLoading = false
                        }
                    }

                    Thread.sleep(waitObserve)
                }
            } catch (ex: Exception) {
                // Reached when onPause interrupts the sleep (InterruptedException), or when any
                // other exception escapes the loop.
                MyLog.i("MessageActivity", "LoopThread Stop")
            } finally {
                // Resetting both fields lets the next onResume start a fresh observer thread; a
                // thread already replaced after onPause leaves the new one's fields alone.
                if (thdObserve == Thread.currentThread()) {
                    isObservable = false
                    thdObserve = null
                }
            }
        }
    }

    private fun showPointShorted(action: String) {
        // ポイント不足ダイアログのボタンテキスト、文言等定義
        val params = GeneralDialogData(
            getString(R.string.dlg_header_point_short),
            "${action}に必要なポイントが不足しています",
            R.color.text_caution,
            getString(R.string.dlg_btn_ok)
        )
        // Confirming the point-shortage dialog opens the purchase flow. The action text is
        // inserted into the message, for example "送信" when a send is stopped.
        showGeneralDialog(
            params,
            false,
            object : GeneralDialog.DialogCallbackListener {
                override fun onPositiveClicked() {
                    showPurchase()
                }
            }
        )
    }

    private fun optimizeContentsVisibility() {
        // Contentsの表示可否
        if (adapter.myList.size > 0) {
            // An empty list hides the pull-to-refresh container, so only the empty-state text
            // shows; any message swaps them back.
            tvEmpty.visibility = View.GONE
            srReload.visibility = View.VISIBLE
        } else {
            srReload.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        }
    }
}
