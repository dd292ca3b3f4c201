/*
 * Hosts the main screen: a header, five tab buttons that swap fragments in one container, and a
 * right-side drawer that opens other activities. A background loop posts loadMain to the main
 * thread once at start and then every minute, and onPause stops it. Each successful main request
 * updates the new-staff and unread badges and queues bonus dialogs. showImageDialog then shows
 * those dialogs one at a time, image dialogs before popups. The isReady flag marks an in-flight
 * request; reloadMain, showPopup and the billing consume check all wait on it.
 */
package xyz.melranor.app.pparo.ui.activity

import android.Manifest
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import kotlin.concurrent.thread
import kotlin.reflect.KClass
import xyz.melranor.app.pparo.AppBilling
import xyz.melranor.app.pparo.MyLog
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.FcmAction
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.ImageDialogData
import xyz.melranor.app.pparo.model.entity.PopupDialogData
import xyz.melranor.app.pparo.model.net.MainClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.BookmarkFragment
import xyz.melranor.app.pparo.ui.fragment.ChatFragment
import xyz.melranor.app.pparo.ui.fragment.FavoriteFragment
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.fragment.ImageDialog
import xyz.melranor.app.pparo.ui.fragment.MypageFragment
import xyz.melranor.app.pparo.ui.fragment.PopupDialog
import xyz.melranor.app.pparo.ui.fragment.SearchFragment

/**
 * メインメニュー。
 * タブの状態によって表示する内容を変化させる。
 * タブ状態はMyAppクラスに保持。
 */
class MainActivity : ActivityBase(), GeneralDialog.DialogCallbackListener, ImageDialog.DialogCallbackListener {

    /**
     * Passed both to isResponseNormal and to showServerError, so an abnormal response and a
     * network failure of the main request show the same message.
     */
    private val mainError = "パーソナルデータを取得できません"

    // 共通UI
    private val tvHeader by lazy { findViewById<TextView>(R.id.tvHeaderMain) }
    private val ibMenu by lazy { findViewById<ImageButton>(R.id.ibMenuMain) }
    /**
     * Shown together with tvBadge in the drawer only while myApp.newerInfo is above zero; see
     * updateNewerInfo.
     */
    private val ivNewer by lazy { findViewById<ImageView>(R.id.ivNewerMain) }

    // タブ
    private val ibMypage by lazy { findViewById<ImageButton>(R.id.ibMypageMain) }
    private val ibSearch by lazy { findViewById<ImageButton>(R.id.ibSearchMain) }
    private val ibFavorite by lazy { findViewById<ImageButton>(R.id.ibFavoriteMain) }
    private val ibBookmark by lazy { findViewById<ImageButton>(R.id.ibBookmarkMain) }
    private val ibChat by lazy { findViewById<ImageButton>(R.id.ibChatMain) }
    private val tvUnread by lazy { findViewById<TextView>(R.id.tvUnreadMain) }

    // メインメニュー
    private val dlMenu by lazy { findViewById<DrawerLayout>(R.id.dlRootMain) }
    private val ibActive by lazy { findViewById<ImageButton>(R.id.ibActiveMenu) }
    private val tvBadge by lazy { findViewById<TextView>(R.id.tvBadgeMenu) }
    private val tvInfo by lazy { findViewById<TextView>(R.id.tvInfoMenu) }
    private val tvFunction by lazy { findViewById<TextView>(R.id.tvFunctionMenu) }
    private val tvBlock by lazy { findViewById<TextView>(R.id.tvBlockMenu) }
    private val tvHelp by lazy { findViewById<TextView>(R.id.tvHelpMenu) }
    private val tvRule by lazy { findViewById<TextView>(R.id.tvRuleMenu) }
    private val tvPolicy by lazy { findViewById<TextView>(R.id.tvPolicyMenu) }
    private val tvCommerce by lazy { findViewById<TextView>(R.id.tvCommerceMenu) }
    private val tvCompany by lazy { findViewById<TextView>(R.id.tvCompanyMenu) }
    private val tvContact by lazy { findViewById<TextView>(R.id.tvContactMenu) }
    private val tvDelete by lazy { findViewById<TextView>(R.id.tvDeleteMenu) }

    /**
     * Assigned in onCreate, which runs before onResume and onDestroy use it.
     */
    private lateinit var billing: AppBilling
    /**
     * Cast on every read, so it depends on onCreate having set clientBase to a MainClient before
     * any request is made.
     */
    private val client: MainClient
        get() = this.clientBase as MainClient

    // 自動リロード
    private var isReady = true
    /**
     * Sleep between posts: the first loadMain is posted at once, the next after 60 s, and so on.
     */
    private val waitObserve: Long = 60_000 // 1分
    /**
     * Volatile because the main thread writes it in onResume, onPause and showImageDialog, and the
     * loop thread reads and clears it in its finally block.
     */
    @Volatile var thdObserve: Thread? = null
    /**
     * Bound to the main looper so loadMain, which updates views, runs on the UI thread even though
     * the loop thread triggers it.
     */
    private val hdlObserve = Handler(Looper.getMainLooper())
    /**
     * Loop condition of observeSelfInfo; clearing it stops the loop at its next check.
     */
    @Volatile var isObservable = false

    // 画面再構築
    private var isReload = false
    /**
     * FIFO queue of bonus dialogs filled by loadMain; showImageDialog takes index 0 and removes
     * it, and drains this whole queue before touching popupList.
     */
    private val dialogList = ArrayList<ImageDialogData>()
    /**
     * Non-null while an ImageDialog is on screen, which blocks showImageDialog until
     * onPositiveClicked clears it.
     */
    private var dialog: ImageDialog? = null
    /**
     * Makes the registration bonus parse once, on the first normal main response after arriving
     * from MakeProfileActivity.
     */
    private var fromMakeProfile = false

    // Fragment
    private val fgmtMyPage = MypageFragment()
    /**
     * Each tab keeps one fragment instance for the activity's lifetime, so switching tabs shows
     * the same object again instead of a new one.
     */
    private val fgmtSearch = SearchFragment()
    private val fgmtFavorite = FavoriteFragment()
    private val fgmtBookmark = BookmarkFragment()
    private val fgmtChat = ChatFragment()

    /**
     * Order matters: myApp.topActivity still holds the previous activity here, because onResume
     * replaces it with this one only later.
     */
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        BackupManager(this).dataChanged()
        billing = AppBilling.getInstance(myApp)
        billing.prepareToBilling()
        // Must be set before loadMain runs, because the client getter casts it.
        clientBase = MainClient(myApp)

        // プロフィール作成直後か？
        if(myApp.topActivity is MakeProfileActivity) fromMakeProfile = true

        // Pending-FCM flag true gives false here, so MypageFragment hides its loading display when
        // the app is opened from a notification.
        MypageFragment.IsShowLoading = !myApp.loadPrefAs(getString(R.string.fcm_action_exec), false)

        // タイトル部
        tvHeader.text = getString(R.string.txt_mypage_main)
        // 初期表示
        supportFragmentManager.beginTransaction()
            .replace(R.id.flContentMain, fgmtMyPage).commit()

        // リスナ
        ibMenu.setOnClickListener(this)
        // Every button routes to this activity's onClick, which dispatches on the view id.
        ibMypage.setOnClickListener(this)
        ibSearch.setOnClickListener(this)
        ibFavorite.setOnClickListener(this)
        ibBookmark.setOnClickListener(this)
        ibChat.setOnClickListener(this)
        ibActive.setOnClickListener(this)
        tvInfo.setOnClickListener(this)
        tvFunction.setOnClickListener(this)
        tvBlock.setOnClickListener(this)
        tvHelp.setOnClickListener(this)
        tvRule.setOnClickListener(this)
        tvPolicy.setOnClickListener(this)
        tvCommerce.setOnClickListener(this)
        tvCompany.setOnClickListener(this)
        tvContact.setOnClickListener(this)
        tvDelete.setOnClickListener(this)

        // プッシュ通知許可リクエスト
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so older
            // versions skip the request.
            requestPushPermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // From here on, showImageDialog and other code that reads topActivity see this activity.
        myApp.topActivity = this

        // Starts the loop and the billing checks only when no loop is running; onPause clears
        // thdObserve, which lets this run again.
        if(!isObservable && thdObserve == null) {
            isObservable = true
            observeSelfInfo()
            billing.prepareToBilling()
            // Starts a background wait for both billing setup and a finished main request before
            // retrying unconsumed purchases.
            checkConsumeWaitReady()
        }
        // FCMから再開された場合
        if(myApp.loadPrefAs(getString(R.string.fcm_action_exec), false)) {
            // The stored id selects the action; with no id stored it defaults to NONE and the else
            // branch does nothing.
            when(FcmAction.fromId(myApp.loadPrefAs(
                getString(R.string.fcm_action_id),
                FcmAction.NONE.id))) {
                FcmAction.INFO_OPEN -> {
                    val info = Intent(this, InformationActivity::class.java)
                    open(info, true, false)
                }
                FcmAction.MSG_OPEN -> {
                    val pid = myApp.loadPrefAs(getString(R.string.fcm_target_id), 0L)
                    // A stored id of 0 or below, including the 0L default, means there is no
                    // target, so no message screen opens.
                    if(pid > 0) {
                        val msg = Intent(this, MessageActivity::class.java)
                        msg.putExtra(getString(R.string.intent_target_id), pid)
                        open(msg, true, false)
                    }
                }
                else -> {}
            }
            // Runs for every action, NONE included, so a pending FCM action is handled at most
            // once.
            myApp.resetFcmAction()
        }
    }

    /**
     * interrupt wakes the loop out of Thread.sleep; nulling thdObserve at once lets the next
     * onResume start a fresh loop before the old thread's finally block runs.
     */
    override fun onPause() {
        super.onPause()
        isObservable = false
        thdObserve?.interrupt()
        thdObserve = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Counterpart to the prepareToBilling calls in onCreate and onResume.
        billing.endToBilling()
    }

    /**
     * リスナ実装
     */
    override fun onClick(v:View?) {
        // Each tab button does nothing when its fragment is already on top, so tapping the current
        // tab never pushes a duplicate back-stack entry.
        when(v?.id) {
            R.id.ibMypageMain -> {
                if(myApp.topFragment !is MypageFragment) {
                    showMainContent(fgmtMyPage, getFragmentAnimation(fgmtMyPage))
                }
            }
            R.id.ibSearchMain -> {
                if(myApp.topFragment !is SearchFragment) {
                    showMainContent(fgmtSearch, getFragmentAnimation(fgmtSearch))
                }
            }
            R.id.ibFavoriteMain -> {
                if(myApp.topFragment !is FavoriteFragment) {
                    showMainContent(fgmtFavorite, getFragmentAnimation(fgmtFavorite))
                }
            }
            R.id.ibBookmarkMain -> {
                if(myApp.topFragment !is BookmarkFragment) {
                    showMainContent(fgmtBookmark, getFragmentAnimation(fgmtBookmark))
                }
            }
            R.id.ibChatMain -> {
                if(myApp.topFragment !is ChatFragment) {
                    showMainContent(fgmtChat, getFragmentAnimation(fgmtChat))
                }
            }
            // The drawer opens from the right edge; ibActive inside the drawer closes it.
            R.id.ibMenuMain -> dlMenu.openDrawer(Gravity.RIGHT)
            R.id.ibActiveMenu -> dlMenu.closeDrawer(Gravity.RIGHT)
            // サイドメニュー
            R.id.tvInfoMenu -> { callFromMenu(InformationActivity::class) }
            R.id.tvFunctionMenu -> { callFromMenu(FunctionActivity::class) }
            R.id.tvBlockMenu -> { callFromMenu(BlockActivity::class) }
            R.id.tvHelpMenu -> { callFromMenu(HelpActivity::class) }
            R.id.tvRuleMenu -> { callFromMenu(RuleActivity::class) }
            R.id.tvPolicyMenu -> { callFromMenu(PolicyActivity::class) }
            R.id.tvCommerceMenu -> { callFromMenu(CommerceActivity::class) }
            R.id.tvCompanyMenu -> { callFromMenu(CompanyActivity::class) }
            R.id.tvContactMenu -> { callFromMenu(ContactActivity::class) }
            R.id.tvDeleteMenu -> { callFromMenu(DeleteActivity::class) }

            else -> super.onClick(v)
        }
    }

    // 共通ダイアログ
    override fun onPositiveClicked() {
        // Callback from the ImageDialog: it removes the dialog and clears the field so the guard
        // in showImageDialog passes, then shows the next queued item.
        dialog?.let { removeFragment(it) }
        dialog = null
        showImageDialog()
    }

    /**
     * 画面再構築
     * -- パブリックメソッド
     */
    fun reloadMain() {
        // isReady is false while a main request is in flight, so calls made then are dropped, not
        // queued.
        if(!isReady) return
        loadMain()
    }

    fun showPopup() {
        // Uses the same guard: nothing is shown while a request that may still add dialogs is
        // running.
        if(!isReady) return
        showImageDialog()
    }

    /**
     * 定期リロードスレッド
     */
    private fun observeSelfInfo() {
        if(thdObserve != null) return
        thdObserve = thread {
            MyLog.i("MainActivity", "LoopThread Start")

            try {
                // Posts before sleeping, so a load happens as soon as the loop starts; after
                // isObservable is cleared, at most one more post can occur.
                while(isObservable) {
                    hdlObserve.post {
                        loadMain()
                    }
                    Thread.sleep(waitObserve)
                }
            } catch (e:Exception) {
                MyLog.i("MainActivity", "LoopThread Stop")
            } finally {
                // Clearing both fields in finally lets onResume or showImageDialog start a fresh
                // loop, because they check isObservable and thdObserve == null before starting
                // one. A loop already replaced after onPause leaves the new loop's fields alone.
                if (thdObserve == Thread.currentThread()) {
                    isObservable = false
                    thdObserve = null
                }
            }
        }
    }

    /**
     * 消費漏れの即時回収
     */
    private val setupWait = 500L
    /**
     * Worked limit: looped goes 0, 500, … and the loop breaks once it passes 5000, so it polls for
     * at most about 5.5 s, then always waits 500 ms more.
     */
    private fun checkConsumeWaitReady() {
        thread {
            var looped = 0L
            while(!billing.isReady || !isReady) {
                // A billing setup error ends the wait early; the check below then fails and no
                // consume is tried.
                if(billing.setupError != null) break
                if(looped > setupWait * 10L) break
                Thread.sleep(setupWait)
                looped += setupWait
            }
            Thread.sleep(setupWait)

            // Both flags are read again, so a timeout with either side still not ready skips the
            // consume entirely.
            if(billing.isReady && isReady) {
                runOnUiThread {
                    billing.checkOwnedAndRetryConsume()
                }
            }
        }
    }

    /**
     * Sent in the default params; it stays true until a normal response arrives, so the login
     * bonus is requested and parsed only once per activity instance.
     */
    private var isLogin = true
    // Mypage情報
    private fun loadMain() {
        // Returns before isReady is cleared, so an offline check never leaves the flag stuck at
        // false.
        if(isOffline()) {
            showOffline()
            return
        }
        // Blocks reloadMain, showPopup and the billing wait until the callback below sets it back.
        isReady = false

        client.pathMain.httpPost(
            client.getDefaultParams(isLogin)
        ).responseJson { _, _, result ->
            when(result) {
                is Result.Success -> {
                    val data = result.value.obj()
                    if(isResponseNormal(data, mainError)) {
                        // 新着スタッフ
                        client.parseNewerInfo(data)
                        updateNewerInfo()
                        // 未読メッセージ
                        client.parseUnreadCount(data)
                        updateUnreadCount()
                        // 登録特典
                        if(fromMakeProfile) {
                            // Cleared before parsing, so the registration bonus is checked once
                            // even when the response carries none.
                            fromMakeProfile = false
                            client.parseRegBonus(data)?.also {
                                dialogList.add(it)
                                isReload = true
                            }
                        }
                        // バースデー
                        client.parseBirthBonus(data)?.also {
                            dialogList.add(it)
                            isReload = true
                        }
                        // ログイン特典
                        if(isLogin) {
                            isLogin = false
                            client.parseLoginBonus(data)?.also {
                                dialogList.add(it)
                                isReload = true
                            }
                        }
                        // ダイアログ表示
                        showImageDialog()
                    }
                }
                is Result.Failure -> {
                    showServerError(mainError)
                }
            }
            // Runs after both branches and after an abnormal response, so the next request is
            // never blocked.
            isReady = true
        }
    }

    private fun updateNewerInfo() {
        // Example: newerInfo 3 shows both views with badge "3"; 0 hides them. INVISIBLE keeps
        // their layout space.
        if(myApp.newerInfo > 0) {
            ivNewer.visibility = View.VISIBLE
            tvBadge.visibility = View.VISIBLE
            tvBadge.text = myApp.newerInfo.toString()
        } else {
            ivNewer.visibility = View.INVISIBLE
            tvBadge.visibility = View.INVISIBLE
        }
    }

    private fun updateUnreadCount() {
        // The text is written even for 0; only the visibility depends on the count.
        tvUnread.text = myApp.unread.toString()
        tvUnread.visibility = if(myApp.unread > 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * ログイン特典などの案内ダイアログを表示する
     */
    private var popup: PopupDialog? = null
    /**
     * Popups queued here are shown only after dialogList is empty, one at a time from index 0.
     */
    var popupList = ArrayList<PopupDialogData>()
    var popupShow = true
    private fun showImageDialog() {
        // Only one dialog or popup is on screen at a time; the next one is shown from the close
        // callback.
        if(this.dialog != null || this.popup != null) return
        if(dialogList.isNotEmpty()) {
            dialog = ImageDialog().apply {
                setDialogParams(dialogList[0])
                isCancelable = false
                myListener = this@MainActivity
                show(supportFragmentManager, this@MainActivity.getString(R.string.dlg_tag_image))
            }
            dialogList.removeAt(0)

        } else if(popupList.isNotEmpty()) {
            // The popup's close callback removes it, clears the field and chains to the next item,
            // like onPositiveClicked does for image dialogs.
            popup = PopupDialog().apply {
                setDialogParams(popupList[0])
                isCancelable = false
                myListener = (
                    object : PopupDialog.DialogCallbackListener {
                        override fun onPositiveClicked() {
                            popup?.let { removeFragment(it) }
                            popup = null
                            showImageDialog()
                        }
                    }
                )
                show(supportFragmentManager, this@MainActivity.getString(R.string.dlg_tag_popup))
            }
            popupList.removeAt(0)

        } else {
            // プロフィール別ターゲット再構築
            if(isReload) {
                if(myApp.topFragment is MypageFragment) {
                    fgmtMyPage.reloadPageCode()
                }
                isReload = false
            }

            // Restarts the periodic reload once the dialog queue is empty, in case the loop had
            // stopped, but only on screen: onResume starts it after a pause.
            if(!isObservable && thdObserve == null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                isObservable = true
                observeSelfInfo()
            }
        }
    }

    /**
     * 汎用メソッド
     */
    private fun showMainContent(content:Fragment, slideIn:Int? = null) {
        // Each tab switch adds a back-stack entry, unlike the first MyPage fragment set in
        // onCreate.
        val ft = supportFragmentManager.beginTransaction()
        slideIn?.let {
            // Picks the matching exit: entering from the left pushes the old page out to the
            // right; any other entry pushes it out to the left.
            val out = when(it) {
                R.anim.fragment_slidein_from_left -> R.anim.fragment_slideout_to_right
                else -> R.anim.fragment_slideout_to_left
            }
            ft.setCustomAnimations(it, out)
        }
        ft.replace(R.id.flContentMain, content)
            .addToBackStack(null)
            .commit()

        // Falls back to an empty header for a fragment that is not one of the five tabs.
        tvHeader.text = when(content) {
            is MypageFragment -> getString(R.string.txt_mypage_main)
            is SearchFragment -> getString(R.string.txt_search_main)
            is FavoriteFragment -> getString(R.string.txt_favorite_main)
            is BookmarkFragment -> getString(R.string.txt_bookmark_main)
            is ChatFragment -> getString(R.string.txt_chat_main)
            else -> ""
        }
    }

    /**
     * Tabs are ordered MyPage, Search, Favorite, Bookmark, Chat; a target to the right slides in
     * from the right. Example: Bookmark to Search gives slidein_from_left. A null result means no
     * custom animation.
     */
    private fun getFragmentAnimation(require:Fragment): Int? {
        return when(val base = myApp.topFragment) {
            is MypageFragment -> R.anim.fragment_slidein_from_right
            is SearchFragment -> when(require) {
                is MypageFragment -> R.anim.fragment_slidein_from_left
                else -> R.anim.fragment_slidein_from_right
            }
            is FavoriteFragment -> when(require) {
                is MypageFragment, is SearchFragment
                -> R.anim.fragment_slidein_from_left
                is BookmarkFragment, is ChatFragment
                -> R.anim.fragment_slidein_from_right
                else -> null
            }
            is BookmarkFragment -> when(require) {
                is ChatFragment
                -> R.anim.fragment_slidein_from_right
                else -> R.anim.fragment_slidein_from_left
            }
            is ChatFragment -> R.anim.fragment_slidein_from_left
            else -> null
        }
    }

    private fun <T: Activity> callFromMenu(to:KClass<T>) {
        // Closes the drawer before opening the target, so the drawer is shut when the user comes
        // back.
        dlMenu.closeDrawer(Gravity.RIGHT)
        val intent = Intent(this, to.java)
        open(intent, true, false)
    }

    // プッシュ通知の許可をリクエストする。
    private val requestCode = 2
    /**
     * The array is passed whole to requestPermissions; its first entry is the one checked.
     */
    private val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    private fun requestPushPermission() {
        // No request is made once the permission is granted.
        if(ActivityCompat.checkSelfPermission(this, permissions[0]) !=
            PackageManager.PERMISSION_GRANTED) {

            // True when the user has already denied the request once; the toast explains the need
            // before the request is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
            ) {
                // 許可取得の再リクエスト表示
                showToast("通知の表示に許可が必要です")
                ActivityCompat.requestPermissions(this, permissions, requestCode)
            } else {
                // 初回起動時のアプリ権限リクエスト
                ActivityCompat.requestPermissions(this, permissions, requestCode)
            }
        }
    }
}
