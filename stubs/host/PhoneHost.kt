// Stand-in for the phone: the host part of the README's start command, no app logic. It starts the
// API server replacement, runs the app under Robolectric with AppCommon as its Application, launches
// SplashActivity as the launcher does, starts each Activity that the app starts in turn, idles the
// main looper so that replies arrive, and prints every screen: its Activity and its visible texts.
package stubs.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.ApiServer
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.ui.activity.SplashActivity
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneHost {

    @Test
    fun run() {
        val server = ApiServer(publicRoot = Constants.apiRoot, bindHost = URI(Constants.API_BASE).host).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var intent: Intent? = launcher ?: Intent(app, SplashActivity::class.java)
            var screens = 0
            while (intent != null && screens++ < 10) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, intent).setup().get()
                intent = settle()
                show(activity)
            }
        } finally {
            server.stop()
        }
    }

    /** Runs the main looper, the clock and the network until the app starts an Activity, or 15 s. */
    private fun settle(): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.nextStartedActivity?.let { return it }
            Thread.sleep(30)
        }
        return null
    }

    private fun show(activity: Activity) {
        println("=== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.mapNotNull { it.dialog?.window?.decorView }
            ?.forEach { view -> texts(view).forEach { println("  [dialog] $it") } }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
