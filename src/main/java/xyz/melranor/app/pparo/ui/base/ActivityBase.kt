/*
 * Base for the app's activities: it loads the user's saved state on create and resume, saves it on
 * pause, and keeps the foreground flag current. It routes clicks, touches and focus changes
 * through itself, hides the soft keyboard for the view ids registered in arrKeyboards, and offers
 * shared helpers for dialogs, toasts and intent extras. Subclasses may replace clientBase after
 * super.onCreate, and isResponseNormal then uses that client to check each reply.
 */
package xyz.melranor.app.pparo.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.ApiClientBase
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.OfflineActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.activity.StopActivity
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.fragment.ProgressDialog

open class ActivityBase: AppCompatActivity(),
    View.OnClickListener,
    View.OnTouchListener,
    View.OnFocusChangeListener {

    protected val htmlMimeType = "text/html"
    protected val htmlEncoding = "utf-8"

    protected lateinit var clientBase: ApiClientBase
    protected lateinit var loading: ProgressDialog
    protected var arrKeyboards = arrayListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        myApp.restoreMyselfFromLocal()
        clientBase = ApiClientBase(myApp)
        // Not cancelable, so back or an outside tap cannot close it; the code that shows it must
        // dismiss it.
        loading = ProgressDialog().apply { isCancelable = false }

        // Below Android 11 the translucent status flag is cleared; on every version the window
        // then paints the status bar in the app color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION") window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        @Suppress("DEPRECATION") window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ActivityBase, R.color.bg_status)
        }

        // The token is only checked for a registered user with an id. A new token that differs
        // from the stored one, with null treated as empty, is saved and marked for refresh.
        if (myApp.mySelf.id != null && myApp.mySelf.registered) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                // A failed fetch (no network, no messaging service) has no result to read.
                val deviceToken = if (task.isSuccessful) task.result else null
                if (deviceToken != null && deviceToken != myApp.mySelf.token ?: "" ) {
                    myApp.savePrefAs(getString(R.string.registration_token), deviceToken)
                    myApp.mySelf.tokenRefresh = true
                }
            }
        }

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Acts on myApp.topActivity, not on this instance; the main screen just finishes,
                // others close through close(true), and nothing happens when it is null.
                myApp.topActivity?.let { if (it !is MainActivity) it.close(true) else it.finish() }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        myApp.restoreMyselfFromLocal()
        myApp.isForeground = true

        // The token update is skipped when offline.
        if (isOffline()) return

        clientBase.updateToken()
    }

    override fun onPause() {
        super.onPause()
        myApp.isForeground = false
        myApp.saveMyselfToLocal()
    }

    /**
     * Subclasses handle their own ids and pass the rest here, where a toast is shown.
     */
    override fun onClick(v: View?) = unknownComponent()

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A press while keyboard views are registered moves focus to the touched view, so a
        // focused field loses it.
        if (arrKeyboards.isNotEmpty() && event?.actionMasked == MotionEvent.ACTION_DOWN) {
            v?.requestFocus()
        }
        // Accessibility: a tap is reported as one click, on release; a clickable view reports it
        // itself in onTouchEvent.
        if (event?.actionMasked == MotionEvent.ACTION_UP && v?.isClickable == false) v.performClick()
        // The view still processes the event itself; a null view counts as consumed.
        return v?.onTouchEvent(event) ?: true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The keyboard is hidden for a registered id whether focus is gained or lost.
        if (arrKeyboards.contains(v?.id)) closeKeyBoard(v) else unknownComponent()
    }

    fun isOffline(): Boolean {
        return !clientBase.isOnline(this)
    }

    fun showOffline() {
        // Avoids stacking a second offline screen on top of one already shown.
        if (myApp.topActivity !is OfflineActivity) {
            startActivity(Intent(this, OfflineActivity::class.java))
        }
    }

    fun unknownComponent() = showToast("不明なコンポーネントです")

    fun showLoading() {
        val tag = getString(R.string.dlg_tag_progress)
        // Only show when no progress dialog with this tag is currently displayed
        val current = supportFragmentManager.findFragmentByTag(tag) as? ProgressDialog
        // A dialog already showing under the tag is not shown again; a fragment whose dialog is
        // gone can be shown anew. show() sets the tag at once and its removal clears it, so a show
        // whose commit is still pending is not repeated either.
        if (current?.dialog == null && loading.tag == null) {
            loading.show(supportFragmentManager, tag)
        }
    }

    fun showPurchase() {
        open(Intent(this, PurchaseActivity::class.java), true, false)
    }

    fun showGeneralDialog(data: GeneralDialogData
                          , cancelable: Boolean = true
                          , callBack: GeneralDialog.DialogCallbackListener? = null ) {
        GeneralDialog().apply {
            setDialogParams(data)
            isCancelable = cancelable
            myListener = callBack
            show(supportFragmentManager, this@ActivityBase.getString(R.string.dlg_tag_general))
        }
    }

    fun showServerError(desc: String = "") {
        showToast(getString(R.string.connection_error) + desc)
    }

    /**
     * Returns 0 when the extra is absent; getTargetName returns an empty string instead.
     */
    fun getTargetId(): Long {
        return intent.getLongExtra(getString(R.string.intent_target_id), 0L)
    }

    fun getTargetName(): String {
        return intent.getStringExtra(getString(R.string.intent_target_name)) ?: ""
    }

    /**
     * The check runs first; only a passing reply updates the user and system state. A stop status
     * then opens the stop screen and still returns false, so callers skip their success path.
     */
    fun isResponseNormal(json: JSONObject, error: String = ""): Boolean {
        if (!clientBase.checkResponse(json, error)) return false
        clientBase.parseMySelf(json)
        clientBase.parseSystem(json)
        if (clientBase.isStopStatus()) {
            startActivity(Intent(this, StopActivity::class.java))
            return false
        }
        return true
    }

    fun removeFragment(target: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            remove(target)
        }.commit()
    }

    /**
     * All removals share one transaction, committed together.
     */
    fun removeFragment(targetList: List<Fragment>) {
        supportFragmentManager.beginTransaction().apply {
            targetList.forEach { remove(it) }
        }.commit()
    }

    fun closeKeyBoard(view: View?) {
        (getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
