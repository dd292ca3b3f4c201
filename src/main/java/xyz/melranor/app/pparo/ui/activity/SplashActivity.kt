/*
 * Runs the launch screen: it installs the system splash with a zoom-and-fade exit, sends
 * notification taps to the screen already on top, and otherwise loads the user before opening the
 * next screen. The load is one Runnable posted to a main-looper Handler 2000 ms after creation. It
 * is cancelled in onStop and posted again in onRestart. getUserSerial reuses or creates the serial
 * kept in preferences, asking the server first when one is saved. loadMySelf then fetches the user
 * and starts StopActivity, MainActivity or MakeProfileActivity, while failed requests or rejected
 * responses show a toast or simply finish.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.util.UUID

import xyz.melranor.app.pparo.AppBilling
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.enumerate.FcmAction
import xyz.melranor.app.pparo.model.net.InitialClient

class SplashActivity : AppCompatActivity() {

    /**
     * Lazy so the lookup happens only after setContentView has given the activity its layout.
     */
    private val ivSplash by lazy { findViewById<ImageView>(R.id.ivSplashSplash) }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * One shared instance, so removeCallbacks in onStop cancels exactly the load that onCreate or
     * onRestart posted.
     */
    private val runnable = Runnable { getUserSerial() }

    /**
     * Assigned in onCreate before the load is posted; the notification path returns before that
     * point, and each of its branches finishes without posting the load.
     */
    private lateinit var client: InitialClient

    private var billing: AppBilling? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Called before super.onCreate, as the AndroidX splash screen library requires.
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // A notification launch carries these extras; when a screen is already on top, the load is
        // skipped and this activity only hands off and finishes.
        val isFcmExec = intent.getBooleanExtra(getString(R.string.fcm_action_exec), false)
        if (isFcmExec) {
            val fcmActionId = intent.getIntExtra(getString(R.string.fcm_action_id), FcmAction.NONE.id)
            val targetId = intent.getLongExtra(getString(R.string.fcm_target_id), 0L)
            val activity = myApp.topActivity
            if (activity != null) {
                when (FcmAction.fromId(fcmActionId)) {
                    FcmAction.INFO_OPEN -> {
                        if (activity !is InformationActivity) {
                            val intent = Intent(activity, InformationActivity::class.java)
                            activity.open(intent, false, true)
                        }
                        finish()    // クルクル画面を消す
                    }
                    FcmAction.MSG_OPEN -> {
                        // Opens a message screen only for a positive target that is not the one
                        // already shown; with the default 0, or the same target on top, it just
                        // finishes.
                        if (targetId > 0 && (activity !is MessageActivity || activity.target != targetId)) {
                            val intent = Intent(activity, MessageActivity::class.java)
                                .apply { putExtra(getString(R.string.intent_target_id), targetId) }
                            activity.open(intent, false, true)
                        }
                        finish()
                    }
                    // Any other action only brings the screen on top back.
                    else -> finish()
                }
                return
            } else {
                // With no screen on top, the notification values are saved to preferences and the
                // normal load below still runs.
                myApp.savePrefAs(getString(R.string.fcm_action_exec), isFcmExec)
                myApp.savePrefAs(getString(R.string.fcm_action_id), fcmActionId)
                myApp.savePrefAs(getString(R.string.fcm_target_id), targetId)
            }
        }

        // スプラッシュ終了時のアニメーション
        splashScreen.setOnExitAnimationListener {

            val fadeOut = AlphaAnimation(1f,0f)
            // Pivots of 0.5 relative to the view keep the zoom centred, so together with the fade
            // the splash grows to 4.5 times its size while going from opaque to transparent over
            // 1000 ms.
            val expand = ScaleAnimation(1f, 4.5f, 1f, 4.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

            val animSet = AnimationSet(true).apply {
                addAnimation(fadeOut)
                addAnimation(expand)
                interpolator = AccelerateDecelerateInterpolator()
                duration = 1000
                // Keeps the last, transparent and enlarged frame so the view does not snap back
                // before it is removed.
                fillAfter = true
            }
            animSet.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // Removing the splash view only here lets the whole exit animation play first.
                    it.remove()
                }
            })
            it.view.startAnimation(animSet)
        }

        val prepareObject = AppBilling.getInstance(myApp)
        prepareObject.prepareToBilling()
        billing = prepareObject

        //---------------------------------------------------------
        // 初期ロード
        //---------------------------------------------------------
        client = InitialClient(myApp)

        // Posted rather than run at once, so the fade starts after onCreate returns; it lasts 2000
        // ms, the same as the load delay below, so loading begins as the image becomes fully
        // visible.
        handler.post {
            val fadeIn = AlphaAnimation(0f, 1f).apply {
                interpolator = LinearInterpolator()
                duration = 2000
                fillAfter = true
            }
            ivSplash.startAnimation(fadeIn)
        }

        // 実際のロード処理は onStop で取り消せるよう runnable で保持する
        handler.postDelayed(runnable, 2000)

    }

    override fun onStop() {
        super.onStop()
        // Leaving before the 2000 ms delay ends drops the pending load, which onRestart posts
        // again.
        handler.removeCallbacks(runnable)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the offline screen (or left before the load started): the load runs again.
        handler.postDelayed(runnable, 2000)
    }

    //---------------------------------------------------------
    // ユーザーが初回起動時かチェックする。
    //---------------------------------------------------------
    private fun getUserSerial() {

        // Appended to the connection error text on failure, and shown alone when the check gives
        // no answer.
        val checkError = "シリアルチェックに失敗しました。"
        // The empty default means no serial yet, which sends a first launch to the else branch
        // below.
        val savedSerial = myApp.loadPrefAs(getString(R.string.user_serial), "")
        if (savedSerial.isNotBlank()) {

            client.pathCheck.httpPost(client.getCheckParams(savedSerial)).responseJson { _, _, result ->

                if (result is Result.Success) {

                    val root = result.value.obj()
                    if (client.checkResponse(root, checkError)) {

                        // Three outcomes: true replaces the saved serial with a fresh UUID, false
                        // keeps the saved one, and null shows a toast and stops, leaving this
                        // screen up with no load.
                        when (client.parseCheck(root)) {
                            true -> {
                                val serial = UUID.randomUUID().toString()
                                myApp.savePrefAs(getString(R.string.user_serial), serial)
                                // ユーザーデータをサーバーに問い合わせて自分の情報を入手
                                myApp.mySelf.serial = serial
                                loadMySelf()
                            }
                            false -> {
                                myApp.mySelf.serial = savedSerial
                                loadMySelf()
                            }
                            null -> showToast(checkError)
                        }
                    } else {
                        // A response rejected by checkResponse ends the activity with no further
                        // load.
                        finish()
                    }
                } else if (result is Result.Failure) {
                    // 失敗した場合は即座に終了
                    val message = "${getString(R.string.connection_error)}$checkError"
                    showToast(message)
                    finish()
                }
            }
        } else {
            // オフライン判定は loadMySelf 内でやる。
            // オンライン時の初期ロードもあるため、上記のサーバーからのレスポンスの後でも呼ばれることになる。
            val serial = UUID.randomUUID().toString()
            myApp.savePrefAs(getString(R.string.user_serial), serial)
            myApp.mySelf.serial = serial

            // 端末Serial問い合わせ
            loadMySelf()
        }
    }

    //---------------------------------------------------------
    // MySelfデータをロードする
    //---------------------------------------------------------
    private fun loadMySelf() {
        // When offline, OfflineActivity is started while this activity stays and is stored as
        // topActivity; coming back calls onRestart, which posts the load again.
        if (client.isOnline(this)) {
            val serial = myApp.mySelf.serial
            // getUserSerial sets the serial just before each call here, but a null still gets a
            // toast and finish.
            if (serial != null) {
                val initialError = "ユーザー情報を取得できません。"
                client.pathInitial.httpPost(client.getInitialParams(serial)).responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val root = result.value.obj()
                        if (client.checkResponse(root,
                                initialError
                            )
                        ) {
                            client.parseMySelf(root)
                            client.updateToken()

                            // A stop status starts StopActivity without finishing this one;
                            // otherwise registered users go to MainActivity and others to
                            // MakeProfileActivity.
                            if (client.isStopStatus()) {
                                val intent = Intent(this@SplashActivity, StopActivity::class.java)
                                startActivity(intent)
                            } else {
                                val intent = if (myApp.mySelf.registered) {
                                    Intent(this@SplashActivity, MainActivity::class.java)
                                } else {
                                    Intent(this@SplashActivity, MakeProfileActivity::class.java)
                                }
                                open(intent, true, true)
                            }
                        } else {
                            // クルクル画面を消して終了
                            finish()
                        }
                    } else if (result is Result.Failure) {
                        // 失敗した場合は即座に終了
                        val message = "${getString(R.string.connection_error)}$initialError"
                        showToast(message)
                        finish()
                    }
                }
            } else {
                showToast("ユーザー情報を取得できません。")
                finish()
            }
        } else {
            // オフライン画面へ遷移
            myApp.topActivity = this
            val intent = Intent(this, OfflineActivity::class.java)
            startActivity(intent)
        }
    }
}
