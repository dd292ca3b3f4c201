/*
 * Shared base for the app's fragments. onAttach fills the context, the application object, an API
 * client and a non-cancelable progress dialog, so every lateinit field is usable only after
 * attachment. onResume restores the user's own data from local storage before a subclass's resume
 * code runs. Touch and focus events are routed through arrKeyboards, and anything not recognized
 * ends in a toast. The helpers open the offline, purchase and stop screens, show dialogs as child
 * fragments, and check server responses, parsing own-user and system data along the way.
 */
package xyz.melranor.app.pparo.ui.base

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.ApiClientBase
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.OfflineActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.activity.StopActivity
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.fragment.ProgressDialog

open class FragmentBase : Fragment(), View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {
    // App共通
    protected lateinit var myContext: Context
    protected lateinit var myApp: AppCommon
    protected lateinit var clientBase: ApiClientBase
    // Progress
    protected lateinit var loading: ProgressDialog

    protected val htmlMimeType = "text/html"
    protected val htmlEncoding = "utf-8"
    private val defaultDuration = 150L
    /**
     * Empty by default, so onTouch never requests focus and onFocusChange always shows the toast
     * until view ids are added here.
     */
    protected var arrKeyboards: ArrayList<Int> = arrayListOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        myContext = context

        myApp = context.myApp

        // A new client is built on each attachment; isOffline and isResponseNormal both depend on
        // it.
        clientBase = ApiClientBase(myApp)

        // One ProgressDialog per attachment, which showLoading reuses; being non-cancelable, a
        // back press cannot dismiss it.
        loading = ProgressDialog()
        loading.isCancelable = false
    }

    override fun onResume() {
        super.onResume()

        // 自分のデータをローカルから復帰
        myApp.restoreMyselfFromLocal()
    }

    override fun onClick(v: View?) {
        // Subclasses that register this fragment as a click listener must override onClick, or
        // every click only shows the unknown-component toast.
        unknownComponent()
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // キーボード表示コンポーネントがある場合、入力フォーカスリクエスト
        if (!arrKeyboards.isEmpty() && event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            v?.requestFocus()
        }
        // Accessibility: a tap is reported as one click, on release; a clickable view reports it
        // itself in onTouchEvent.
        if (event?.actionMasked == MotionEvent.ACTION_UP && v?.isClickable == false) v.performClick()
        // The event is passed on so the view keeps its normal touch handling; with a null view the
        // event counts as consumed.
        return v?.onTouchEvent(event) ?: true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // A null view looks for a null id, which this Int list cannot hold, so it falls to the
        // toast. hasFocus is ignored, so gaining or losing focus both hide the keyboard.
        if (arrKeyboards.contains(v?.id)) {
            closeKeyBoard(v)
        } else {
            unknownComponent()
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A 1-to-1 alpha animation lasting 150 ms keeps this child drawn unchanged while its
        // parent is removed.
        return if (!enter && parentFragment?.isRemoving == true) {
            // 親フラグメントが削除中の場合、子フラグメントは表示したままにする
            val anim = AlphaAnimation(1f, 1f)
            anim.duration = defaultDuration
            anim
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * requireActivity throws when detached, so call this only while attached.
     */
    fun isOffline(): Boolean = !clientBase.isOnline(requireActivity())

    fun showOffline() {
        // Skips the launch when the offline screen is already on top, so repeated resume checks do
        // not stack copies.
        if (myApp.topActivity !is OfflineActivity) {
            startActivity(Intent(activity, OfflineActivity::class.java))
        }
    }

    fun unknownComponent() = myApp.showToast("不明なコンポーネントです")

    open fun showLoading() {
        val dlgProgTag = getString(R.string.dlg_tag_progress)
        val progDlg = this.childFragmentManager.findFragmentByTag(dlgProgTag) as? ProgressDialog
        // Shows the shared dialog only when no progress dialog with that tag currently holds a
        // live dialog, and no show of it is still pending (its tag is set until it is removed),
        // which prevents duplicates.
        if (progDlg?.dialog == null && loading.tag == null) {
            loading.show(this.childFragmentManager, dlgProgTag)
        }
    }

    fun showPurchase() {
        // Returns quietly when the fragment has no activity.
        activity ?: return
        activity?.open(Intent(activity, PurchaseActivity::class.java), true, false)
    }

    fun showGeneralDialog(
        data: GeneralDialogData,
        cancelable: Boolean = true,
        callBack: GeneralDialog.DialogCallbackListener? = null
    ) {
        // A new dialog is made on every call, so repeated calls can stack several dialogs under
        // the same tag.
        val dlgGeneral = GeneralDialog()
        dlgGeneral.setDialogParams(data)
        dlgGeneral.isCancelable = cancelable
        dlgGeneral.myListener = callBack

        dlgGeneral.show(this.childFragmentManager, getString(R.string.dlg_tag_general))
    }

    /**
     * desc is appended directly to the connection-error text; the empty default gives the bare
     * message.
     */
    fun showServerError(desc: String = "") = myApp.showToast(getString(R.string.connection_error) + desc)

    fun isResponseNormal(json: JSONObject, error: String = ""): Boolean {
        // 接続エラー
        if (!clientBase.checkResponse(json, error)) return false

        // 自分のデータを取得
        clientBase.parseMySelf(json)
        // システムステータスを取得
        clientBase.parseSystem(json)
        // ステータス判断
        if (clientBase.isStopStatus()) {
            // A stop status opens StopActivity (from the activity, while the fragment still has
            // one) and reports the response as not normal, so callers should abandon further
            // handling.
            activity?.let { it.startActivity(Intent(it, StopActivity::class.java)) }
            return false
        }

        return true
    }

    /**
     * キーボード非表示
     */
    fun closeKeyBoard(view: View?) {
        // Call only while attached: with no activity, the non-null cast throws.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS keeps the keyboard up when the user opened it explicitly; a null view
        // passes a null token.
        imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
