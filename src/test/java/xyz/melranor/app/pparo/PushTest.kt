/*
 * Tests the app's push handling against the stub server. Each test registers a user, hands a data
 * map to a fresh FCMActionService as a RemoteMessage, and then checks the posted notification, the
 * Intent its tap fires and what the screen on top reloads. A tap always enters through
 * SplashActivity. In the cold-start test the splash moves on to MainActivity, which then opens the
 * target screen. The last two tests cover a new token being stored and sent on resume, and the
 * backup agent's preference file.
 */
package xyz.melranor.app.pparo

import android.app.Notification
import android.app.NotificationManager
import android.app.backup.BackupManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.service.FCMActionService
import xyz.melranor.app.pparo.service.MyBackupAgent
import xyz.melranor.app.pparo.ui.activity.InformationActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MessageActivity
import xyz.melranor.app.pparo.ui.activity.SplashActivity

class PushTest : AppTestBase() {

    /**
     * A getter, so the shadow is looked up on each use rather than once when the test object is
     * built.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Builds and creates a new service on every call, so no state carries over in the service
     * object from one push to the next.
     */
    private fun service() = Robolectric.buildService(FCMActionService::class.java).create().get()

    /** Hands [data] to the app's push service as the push service would. */
    private fun push(data: Map<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** Taps notification [id]: the Activity its PendingIntent opens. */
    private fun tap(id: Int): SplashActivity {
        // The tests expect id 0 for info pushes (action_id 3) and id 1 for message pushes
        // (action_id 4), whatever order they arrive in. For example, the message test taps id 1
        // after its only push.
        val n = notifications.getNotification(id)
        assertEquals(app.getString(R.string.fcm_push_channel_id), n.channelId)
        // savedIntent is the Intent wrapped by the PendingIntent; launching it here runs the same
        // path a real tap starts.
        val intent = shadowOf(n.contentIntent).savedIntent
        // Every push with a tap action must point at SplashActivity, not at its target screen.
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        return launch(SplashActivity::class.java, intent)
    }

    /**
     * The tests read this badge text as the number of unread notices.
     */
    private fun MainActivity.badge() = findViewById<TextView>(R.id.tvBadgeMenu).text.toString()
    /**
     * Falls back to "" when the WebView has loaded nothing yet, so contains() checks return false
     * instead of failing on null.
     */
    private fun MainActivity.page() = shadowOf(findViewById<WebView>(R.id.wvBodyMypage)).lastLoadDataWithBaseURL?.data ?: ""
    private fun InformationActivity.list() = findViewById<ListView>(R.id.lvBodyInfo)

    @Test
    fun noticesListRefreshAndEmpty() {
        val user = registeredUser()
        // The registered user starts with two notices on the stub server; the list must show
        // exactly those two.
        val main = launch(MainActivity::class.java)
        // The menu click only starts InformationActivity; nextStarted hands its Intent to launch
        // so the screen runs as it would from the menu.
        main.findViewById<View>(R.id.tvInfoMenu).performClick()
        val info = launch(InformationActivity::class.java, nextStarted(main))
        val lv = info.list()
        idleUntil { lv.adapter.count == 2 }
        val row = lv.adapter.getView(0, null, lv)
        assertEquals("2024/04/05 12:00", row.findViewById<TextView>(R.id.tvTimeInfo).text)
        assertEquals("ログインボーナスについて", row.findViewById<TextView>(R.id.tvTitleInfo).text)
        // The notice body is HTML and is shown in a WebView inside the row, not in a TextView.
        assertTrue(shadowOf(row.findViewById<WebView>(R.id.wvBodyInfo)).lastLoadDataWithBaseURL.data.contains("毎日のログイン"))

        // pull to refresh
        server.state.notify(user.id, "メンテナンスのお知らせ", "<p>明日メンテナンスを行います。</p>")
        // onRefresh is called directly; isRefreshing is set first so the layout is in the state a
        // real swipe would leave it in.
        info.findViewById<SwipeRefreshLayout>(R.id.srReloadInfo).isRefreshing = true
        info.onRefresh()
        idleUntil { lv.adapter.count == 3 }
        // With every notice gone, a refresh must hide the list's refresh layout (GONE) and show
        // the empty label instead.
        server.state.notices.clear()
        info.onRefresh()
        idleUntil { info.findViewById<View>(R.id.tvEmptyInfo).visibility == View.VISIBLE }
        assertEquals(View.GONE, info.findViewById<View>(R.id.srReloadInfo).visibility)
    }

    @Test
    fun infoPushReloadsTopScreenAndTapOpensInformation() {
        val user = registeredUser()
        user.lastLoginBonus = server.state.today()
        val main = launch(MainActivity::class.java)
        // Two unread notices before the push: the badge and the page must both show 2.
        idleUntil { main.badge() == "2" && main.page().contains("未読のお知らせ: 2 件") }
        server.state.notify(user.id, "新機能のお知らせ", "<p>新機能を追加しました。</p>")
        // The push carries only a title, a message and action_id 3, not the notice itself. The
        // count can only reach 3 if the app fetches from the server again after the push.
        push(mapOf("title" to "お知らせ", "message" to "新しいお知らせがあります", "action_id" to "3"))
        idleUntil { main.badge() == "3" && main.page().contains("未読のお知らせ: 3 件") }
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(app.getString(R.string.fcm_push_channel_id)))
        assertEquals("お知らせ", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE))

        // With MainActivity already running, the splash finishes at once and the next start seen
        // from main is InformationActivity.
        val splash = tap(0)
        assertTrue(splash.isFinishing)
        assertEquals(InformationActivity::class.java.name, nextStarted(main)?.component?.className)

        // with the notices on top, they reload
        val info = launch(InformationActivity::class.java)
        idleUntil { info.list().adapter.count == 3 }
        server.state.notify(user.id, "もうひとつのお知らせ", "<p>本文</p>")
        push(mapOf("title" to "お知らせ", "message" to "新しいお知らせがあります", "action_id" to "3"))
        idleUntil { info.list().adapter.count == 4 }
    }

    @Test
    fun messagePushReloadsMainAndTapOpensMessage() {
        val user = registeredUser()
        user.lastLoginBonus = server.state.today()
        val main = launch(MainActivity::class.java)
        val unread = main.findViewById<TextView>(R.id.tvUnreadMain)
        idleUntil { main.badge() == "2" }
        // The unread counter stays INVISIBLE while there are no unread messages, and becomes
        // VISIBLE with "1" after the push.
        assertEquals(View.INVISIBLE, unread.visibility)
        server.state.message(2, user.id, "こんにちは")
        // Replays the exact data map that the stub server recorded for this message, so the app
        // sees the same keys a server push carries.
        push(server.state.pushes.last().data)
        idleUntil { unread.text == "1" && main.page().contains("未読メッセージ: 1 件") }
        assertEquals(View.VISIBLE, unread.visibility)

        tap(1)
        val opened = nextStarted(main)!!
        assertEquals(MessageActivity::class.java.name, opened.component?.className)
        // The conversation partner's id arrives as a long extra under intent_target_id. The
        // default 0 means the assertion fails if the extra is missing.
        assertEquals(2L, opened.getLongExtra(app.getString(R.string.intent_target_id), 0))

        // with that conversation on top, its log reloads
        val log = launch(MessageActivity::class.java, opened).findViewById<ListView>(R.id.lvBodyMsg)
        idleUntil { log.adapter.count == 1 }
        server.state.message(2, user.id, "お返事ください")
        push(server.state.pushes.last().data)
        idleUntil { log.adapter.count == 2 }
    }

    @Test
    fun pushFromColdStartOpensTargetAfterStartUp() {
        registeredUser()
        val cases = listOf(
            Triple(mapOf("action_id" to "3"), 0, InformationActivity::class.java),
            Triple(mapOf("action_id" to "4", "target_id" to "2"), 1, MessageActivity::class.java)
        )
        for ((data, id, screen) in cases) {
            // Clearing topActivity makes each push arrive as if no screen were up. A tap must then
            // go splash, then MainActivity, then the target.
            app.topActivity = null  // a new process: no screen is up
            push(data + ("title" to "お知らせ"))
            val splash = tap(id)
            // Advances the clock 2000 ms, and then waits for the splash to start MainActivity.
            idleFor(2000)
            idleUntil { nextStarted(splash)?.component?.className == MainActivity::class.java.name }
            // MainActivity gets the splash's Intent; the first Activity it starts must be the
            // push's target.
            val main = launch(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, opened.component?.className)
            if (id == 1) assertEquals(2L, opened.getLongExtra(app.getString(R.string.intent_target_id), 0))
            // The default is true, so this passes only if false was actually stored after the
            // action ran.
            assertFalse(app.loadPrefAs(app.getString(R.string.fcm_action_exec), true))
            // Both cases must leave 1 stored under fcm_action_id; the default 0 means a missing
            // value fails.
            assertEquals(1, app.loadPrefAs(app.getString(R.string.fcm_action_id), 0))
        }

        // an unknown action_id is taken as NONE: a notification without a tap action
        push(mapOf("title" to "不明", "action_id" to "9"))
        // single() also checks that exactly one posted notification has this title.
        val n = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "不明" }
        assertNull(n.contentIntent)
    }

    /**
     * onNewToken stores the token in registration_token at once. The server and app.mySelf get it
     * only after MainActivity pauses and resumes.
     */
    @Test
    fun newTokenIsSavedAndSentOnResume() {
        val user = registeredUser()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        service().onNewToken("token-2")
        assertEquals("token-2", app.loadPrefAs(app.getString(R.string.registration_token), ""))
        controller.pause().resume()
        idleUntil { user.token == "token-2" && app.mySelf.token == "token-2" }
    }

    @Test
    fun backupAgentBacksUpTheAppPreferences() {
        registeredUser()
        // The manifest must name MyBackupAgent as the app's backup agent.
        assertEquals(MyBackupAgent::class.java.name, app.applicationInfo.backupAgentName)
        val backed = app.getSharedPreferences(MyBackupAgent().PREFS_TARGET_NAME, Context.MODE_PRIVATE)
        // The file the agent backs up must hold the same user_serial that the app's own preference
        // helper returns.
        assertEquals(app.loadPrefAs(app.getString(R.string.user_serial), ""), backed.getString(app.getString(R.string.user_serial), null))
        launch(MainActivity::class.java)
        // Just launching MainActivity must be enough for BackupManager to report changed data.
        assertTrue(shadowOf(BackupManager(app)).isDataChanged)
    }
}
