package xyz.melranor.app.pparo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import stubs.server.User
import xyz.melranor.app.pparo.model.entity.MySelf
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import java.time.Duration

/**
 * Runs each test against a fresh API server replacement on this machine (Constants.apiRoot, set by
 * the pparo.apiBase property), with the device online.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer
    /**
     * This is a getter, not a stored value, because Robolectric creates a new Application for each
     * test.
     */
    val app: AppCommon get() = RuntimeEnvironment.getApplication() as AppCommon

    @Before
    fun startServer() {
        // AppBilling is a process singleton: each test's Application gets its own.
        AppBilling::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        // Binding to the host of API_BASE makes requests the app builds from Constants reach this
        // server.
        server = ApiServer(publicRoot = Constants.apiRoot, bindHost = java.net.URI(Constants.API_BASE).host).start()
        // Each test starts online; setOnline(false) switches the device off.
        setOnline(true)
    }

    @After
    fun stopServer() {
        // The reload loops of screens a test leaves open would otherwise reach the next test's server.
        Thread.getAllStackTraces().filter { (_, trace) -> trace.any { it.className.startsWith("xyz.melranor") && it.methodName.startsWith("observe") } }
            .keys.forEach { it.interrupt() }
        // The server is stopped after every test, so the next test starts with fresh server state.
        server.stop()
    }

    /**
     * A registered user on the server, with the app holding it as after its start:
     * the serial in prefs and mySelf saved locally.
     */
    fun registeredUser(name: String = "テスト", points: Int = 100): User {
        // A random serial keeps each user distinct on the server and in prefs.
        val serial = java.util.UUID.randomUUID().toString()
        val user = server.state.createUser(serial).apply {
            nickname = name; sex = 1; birthday = java.time.LocalDate.of(1995, 5, 5)
            // This takes the first prefecture and its first city. first() throws if the server's
            // pref table is empty.
            pref = server.state.prefs.keys.first(); city = server.state.prefs.values.first().cities.keys.first()
            comment = "よろしく"; registered = true; this.points = points
        }
        // Both the prefs serial and the local mySelf are set, matching an app that has already
        // started.
        app.savePrefAs(app.getString(R.string.user_serial), serial)
        app.mySelf = MySelf(id = user.id, name = name, serial = serial, registered = true, active = true)
        app.saveMyselfToLocal()
        return user
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A capabilities object with no transport type models a lost network.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // This replaces the active network's capabilities; the network itself stays the same.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Idles the main looper (replies from the server arrive on it) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling before the check means replies already posted are handled first.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The timeout is checked after done(), so a condition met in the last idle still
            // passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives the server's threads time to post a reply between idles.
            Thread.sleep(20)
        }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The next Activity that [from] started, or null. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).peekNextStartedActivity()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts [cls] and handles its first load before the first layout, then makes it visible. */
    fun <T : AppCompatActivity> launchLoadedBeforeLayout(cls: Class<T>, intent: Intent): T {
        // This stops short of visible(), so the first load is handled before any layout happens.
        val controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume()
        val act = controller.get()
        // Once the progress dialog is gone, the first load has been handled.
        idleUntil { act.supportFragmentManager.findFragmentByTag(act.getString(R.string.dlg_tag_progress)) == null }
        return controller.visible().get()
    }

    /**
     * [wv] loads a link under Constants.apiRoot and keeps out one to another host that holds the
     * API root (or [allowed]) only in its query, through both of its client's overloads.
     */
    fun assertKeepsOutsideLinksOut(wv: WebView, allowed: String = Constants.apiRoot) {
        val client = shadowOf(wv).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val inside = "${Constants.apiRoot}/variousInfo/rule"
        // This URL has a different host, and the API root appears only in its query. The check
        // must therefore look at the host, not the whole string.
        val outside = "https://other.example/?from=$allowed"
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(wv, inside))
        assertFalse(client.shouldOverrideUrlLoading(wv, request(inside)))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(wv, outside))
        assertTrue(client.shouldOverrideUrlLoading(wv, request(outside)))
    }

    /** Taps row [pos] of [lv] with no points left and closes [screen] before the point-short reply comes. */
    fun leaveBeforePointShort(me: User, lv: ListView, pos: Int, screen: ActivityController<*>) {
        // With zero points, the tap's request gets the point-short reply.
        server.state.setPoints(me.id, 0)
        me.nickname = "あとで" // the reply's myself brings it: the reply is handled once mySelf has it
        lv.performItemClick(null, pos, pos.toLong())
        // The screen is destroyed before idling, so the reply arrives with no screen left to show
        // it.
        screen.pause().stop().destroy()
        // Waiting on the name proves the reply was handled after the screen was gone.
        idleUntil { app.mySelf.name == "あとで" }
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Title and message of the GeneralDialog now showing in [this], if any. */
    fun AppCompatActivity.generalDialog(): Pair<String, String>? {
        // Idling lets a just-committed dialog fragment create and show its dialog.
        idleFor(100)
        return supportFragmentManager.fragments.filterIsInstance<GeneralDialog>().mapNotNull { it.dialog }.lastOrNull { it.isShowing }
            ?.let { it.findViewById<TextView>(R.id.tvHeaderGenDlg).text.toString() to it.findViewById<TextView>(R.id.tvMsgGenDlg).text.toString() }
    }

    /** Text of view [id] in row [pos] of [lv]. */
    fun rowText(lv: ListView, pos: Int, id: Int): String =
        lv.adapter.getView(pos, null, lv).findViewById<TextView>(id).text.toString()

    /** Scrolls [lv] to its last row and ends the scroll, as a fling to the bottom does. */
    fun scrollToEnd(lv: ListView, listener: AbsListView.OnScrollListener) {
        // adapter.count - 1 is the last row, so the list must not be empty.
        lv.setSelection(lv.adapter.count - 1)
        idleFor(200)
        // setSelection sends no scroll-state change, so the idle state is delivered here.
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }
}
