/*
 * Robolectric tests of the start-up path, each launching SplashActivity, idling the main looper
 * until it starts its next Activity and checking that Activity's class name. The tests also check
 * the serial saved in preferences against the test server's state, whose maintenance flag and
 * account activity the tests change to steer the splash towards StopActivity. A further test
 * toggles the connection to steer it towards OfflineActivity.
 */
package xyz.melranor.app.pparo

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MakeProfileActivity
import xyz.melranor.app.pparo.ui.activity.OfflineActivity
import xyz.melranor.app.pparo.ui.activity.SplashActivity
import xyz.melranor.app.pparo.ui.activity.StopActivity

class StartUpTest : AppTestBase() {

    /**
     * The splash always gets 2000 ms of idle time before any check is made.
     */
    private fun startSplash(): SplashActivity = launch(SplashActivity::class.java).also { idleFor(2000) }

    private fun opened(from: SplashActivity): String {
        // Waits for the splash to start something, so the shadow's next started Intent below is
        // not null; its component is expected to be set.
        idleUntil { nextStarted(from) != null }
        return shadowOf(from).nextStartedActivity.component!!.className
    }

    /**
     * Reads the saved serial under the user_serial key, or "" when none is saved.
     */
    private val serial get() = app.loadPrefAs(app.getString(R.string.user_serial), "")

    @Test
    fun firstStartMakesSerialAndOpensMakeProfile() {
        assertEquals(MakeProfileActivity::class.java.name, opened(startSplash()))
        // The saved serial must be one the server now holds; an unknown serial makes userBySerial
        // give null and the check fail.
        assertEquals(serial, server.state.userBySerial(serial)?.serial)
    }

    @Test
    fun savedSerialIsKeptWhenValidAndRenewedWhenNot() {
        val user = registeredUser()
        // With the in-memory id cleared, the start must still reach MainActivity and leave the
        // registered serial unchanged.
        app.mySelf = app.mySelf.copy(id = null)
        assertEquals(MainActivity::class.java.name, opened(startSplash()))
        assertEquals(user.serial, serial)

        // A serial the server does not know must be replaced by a new one, and the start must go
        // to MakeProfileActivity.
        app.savePrefAs(app.getString(R.string.user_serial), "unknown-serial")
        assertEquals(MakeProfileActivity::class.java.name, opened(startSplash()))
        assertNotEquals("unknown-serial", serial)
    }

    @Test
    fun maintenanceOrStoppedAccountOpensStopWithItsReason() {
        val user = registeredUser()
        server.state.maintenance = true
        assertEquals(app.getString(R.string.maintenance_info), stopReason())
        // Maintenance stays on here, yet the disabled account's reason is the one expected.
        server.state.setActive(user.id, false)
        assertEquals(app.getString(R.string.disable_info), stopReason())
        // My page's reply, held by the server until the user has left it, opens nothing from there.
        synchronized(server.state) { Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy() }
        // Runs the looper for one second of wall-clock time, so any late reply is handled before
        // the test ends.
        val end = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > end }
    }

    private fun stopReason(): CharSequence {
        val splash = startSplash()
        idleUntil { nextStarted(splash) != null }
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(StopActivity::class.java.name, started.component!!.className)
        // Built with the started Intent, so StopActivity sees whatever that Intent carries.
        val stop = Robolectric.buildActivity(StopActivity::class.java, started).setup().get()
        return stop.findViewById<TextView>(R.id.tvReasonStop).text
    }

    @Test
    fun offlineOpensOfflineAndRetryRunsTheStartAgain() {
        setOnline(false)
        // The controller is kept so that the same splash can be resumed after the retry.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleFor(2000)
        assertEquals(OfflineActivity::class.java.name, opened(controller.get()))
        val offline = Robolectric.buildActivity(OfflineActivity::class.java).setup().get()
        offline.findViewById<Button>(R.id.btRetryOffline).performClick()
        // While still offline, a retry only shows this toast.
        assertEquals("オフライン状態です", lastToast())

        setOnline(true)
        offline.findViewById<Button>(R.id.btRetryOffline).performClick()
        assertTrue(offline.isFinishing)
        // Brings the same splash back through stop and restart, after which it must go to
        // MakeProfileActivity.
        controller.pause().stop().restart().start().resume()
        idleFor(2000)
        assertEquals(MakeProfileActivity::class.java.name, opened(controller.get()))
    }
}
