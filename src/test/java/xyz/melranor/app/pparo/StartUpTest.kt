package xyz.melranor.app.pparo

import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.melranor.app.pparo.ui.activity.MakeProfileActivity
import xyz.melranor.app.pparo.ui.activity.SplashActivity

class StartUpTest : AppTestBase() {

    @Test
    fun firstStartMakesSerialAndOpensMakeProfile() {
        val splash = launch(SplashActivity::class.java)
        idleFor(2000)
        idleUntil { nextStarted(splash)?.component?.className == MakeProfileActivity::class.java.name }
        val serial = app.loadPrefAs(app.getString(R.string.user_serial), "")
        assertEquals(serial, server.state.userBySerial(serial)?.serial)
    }
}
