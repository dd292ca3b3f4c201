/*
 * Tests the sign-up screens: MakeProfileActivity's input checks and registration, the accept, deny
 * and back results of the terms screen, and the device-transfer request in ModelChangeActivity.
 * makeProfile creates a server user, stores its serial and a MySelf on the device, and opens the
 * profile screen once its year list is loaded. Each test then drives spinners, text fields and
 * buttons, and checks the stub server's user records, its transfer records or the dialog that is
 * shown.
 */
package xyz.melranor.app.pparo

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.model.entity.MySelf
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MakeProfileActivity
import xyz.melranor.app.pparo.ui.activity.ModelChangeActivity
import xyz.melranor.app.pparo.ui.activity.RuleConfirmActivity
import xyz.melranor.app.pparo.ui.util.Option

class RegistrationTest : AppTestBase() {

    /** A device that has its serial but no profile yet: MakeProfile opened with its years loaded. */
    private fun makeProfile(): MakeProfileActivity {
        // A random serial for each call gives every test its own user on the stub server.
        val serial = java.util.UUID.randomUUID().toString()
        val user = server.state.createUser(serial)
        app.savePrefAs(app.getString(R.string.user_serial), serial)
        app.mySelf = MySelf(id = user.id, serial = serial, active = true)
        app.saveMyselfToLocal()
        return launch(MakeProfileActivity::class.java).also { a ->
            idleUntil { a.findViewById<Spinner>(R.id.spYearMakePref).adapter.count > 1 }
        }
    }

    private fun AppCompatActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun AppCompatActivity.text(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Picks [pos] as a user would; the screen's listeners run on the next layout. */
    private fun AppCompatActivity.pick(id: Int, pos: Int) {
        // setSelection only records the choice. The 100 ms idle lets the selection listeners run
        // before the next pick, because the day and city lists depend on earlier picks.
        findViewById<Spinner>(id).setSelection(pos)
        idleFor(100)
    }

    @Test
    fun registerProfileOpensMain() {
        val a = makeProfile()
        // The comment field starts out filled with the server's initialComment.
        assertEquals(server.state.initialComment, a.findViewById<EditText>(R.id.etCommentMakeProf).text.toString())
        a.text(R.id.etNameMakeProf, "はなこ")
        a.pick(R.id.spSexMakeProf, 2)
        // Position 3, whatever year that is. The year is read back from the selected Option later,
        // so the test does not depend on which years the server sends.
        a.pick(R.id.spYearMakePref, 3)
        a.pick(R.id.spMonthMakeProf, 3)
        a.pick(R.id.spDayMakeProf, 7)
        // Picking position 1 must select the first prefecture in the server's map, so position 0
        // holds no prefecture.
        val pref = server.state.prefs.values.first()
        a.pick(R.id.spPrefectureMakeProf, 1)
        val cities = a.findViewById<Spinner>(R.id.spCityMakeProf)
        // Picking a prefecture loads its cities; the city pick has to wait for that list.
        idleUntil { cities.adapter.count > 1 }
        a.pick(R.id.spCityMakeProf, 1)
        a.click(R.id.cbAgreeMakeProf)
        a.click(R.id.btRegisterMakeProf)
        // A successful registration starts MainActivity and finishes the profile screen.
        idleUntil { nextStarted(a)?.component?.className == MainActivity::class.java.name }

        val u = server.state.userBySerial(app.mySelf.serial!!)!!
        val year = (a.findViewById<Spinner>(R.id.spYearMakePref).selectedItem as Option).value
        assertTrue(u.registered)
        assertEquals("はなこ", u.nickname)
        assertEquals(2, u.sex)
        // Month position 3 and day position 7 must give March 7. Each list therefore has one entry
        // in front of the value 1.
        assertEquals(java.time.LocalDate.of(year, 3, 7), u.birthday)
        assertEquals(pref.id, u.pref)
        assertEquals((cities.selectedItem as Option).value, u.city)
        assertTrue(a.isFinishing)
    }

    @Test
    fun monthDayAndCitySpinnersFollowTheirLists() {
        val a = makeProfile()
        a.pick(R.id.spYearMakePref, 3)
        a.pick(R.id.spMonthMakeProf, 2)
        a.pick(R.id.spPrefectureMakeProf, 1)
        val city = a.findViewById<Spinner>(R.id.spCityMakeProf)
        idleUntil { city.adapter.count > 1 }
        for (id in listOf(R.id.spMonthMakeProf, R.id.spDayMakeProf, R.id.spCityMakeProf)) {
            val s = a.findViewById<Spinner>(id)
            assertEquals(s.adapter.count, s.count)
        }
    }

    @Test
    fun registerInputRulesShowTheirDialogs() {
        val a = makeProfile()
        a.click(R.id.cbAgreeMakeProf)
        a.click(R.id.btRegisterMakeProf)
        // A blank nickname is rejected first. Then 11 characters break the 10-character limit, and
        // neither attempt registers the user.
        assertEquals("入力エラー" to "ニックネームを入力してください", a.generalDialog())
        a.text(R.id.etNameMakeProf, "あいうえおかきくけこさ")
        a.click(R.id.btRegisterMakeProf)
        assertEquals("入力エラー" to "ニックネームは10文字以内で指定してください", a.generalDialog())
        assertFalse(server.state.userBySerial(app.mySelf.serial!!)!!.registered)
    }

    @Test
    fun acceptDenyAndBackOnTheTerms() {
        val mp = makeProfile()
        val agree = mp.findViewById<CheckBox>(R.id.cbAgreeMakeProf)
        val register = mp.findViewById<View>(R.id.btRegisterMakeProf)
        fun openTerms(): RuleConfirmActivity {
            mp.click(R.id.tvRuleMakeProf)
            val rc = launch(RuleConfirmActivity::class.java, shadowOf(mp).nextStartedActivity)
            val url = shadowOf(rc.findViewById<WebView>(R.id.wvBodyRuleConfirm)).lastLoadedUrl
            // The terms page is loaded from the API root with the current user's id as a query
            // parameter.
            assertEquals("${Constants.apiRoot}/variousInfo/rule?user_id=${app.mySelf.id}", url)
            assertKeepsOutsideLinksOut(rc.findViewById(R.id.wvBodyRuleConfirm))
            return rc
        }

        val accept = openTerms()
        accept.click(R.id.btAcceptRuleConf)
        // Accepting checks the agree box, enables the register button and closes the terms screen.
        assertTrue(agree.isChecked && register.isEnabled && accept.isFinishing)

        val deny = openTerms()
        deny.click(R.id.btDenyRuleConf)
        // Denying unchecks the box and disables the button again, even after an earlier accept.
        assertFalse(agree.isChecked || register.isEnabled)
        assertTrue(deny.isFinishing)

        val back = openTerms()
        // Back only closes the terms screen; the profile screen stays open.
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
        assertFalse(mp.isFinishing)
    }

    @Test
    fun deviceTransferRequestIsRecorded() {
        val mp = makeProfile()
        mp.click(R.id.tvModelChangeMakeProf)
        val a = launch(ModelChangeActivity::class.java, shadowOf(mp).nextStartedActivity)
        idleUntil { a.findViewById<Spinner>(R.id.spYearModChg).adapter.count > 1 }
        a.click(R.id.btRequestModChg)
        // With neither a nickname nor an old user id, the request shows an error and records
        // nothing.
        assertEquals("申請エラー" to "ニックネームもしくは旧端末で利用のユーザーIDを入力してください", a.generalDialog())
        assertTrue(server.state.modelChanges.isEmpty())

        // The first registered user on the server whose info flag is false.
        val old = server.state.users.values.first { it.registered && !it.info }
        a.text(R.id.etUserIdModChg, old.id.toString())
        a.pick(R.id.spYearModChg, 1)
        a.pick(R.id.spMonthModChg, 3)
        a.pick(R.id.spDayModChg, 7)
        a.click(R.id.btRequestModChg)
        idleUntil { a.generalDialog()?.first == "申請を受け付けました" }
        val year = (a.findViewById<Spinner>(R.id.spYearModChg).selectedItem as Option).value
        val rec = server.state.modelChanges.single()
        assertEquals(app.mySelf.id, rec.userId)
        // The birthday is sent as year/M/D with no zero padding. matched equal to the old id shows
        // that the server matched the given id.
        assertEquals(mapOf("nickname" to "", "birthday" to "$year/3/7", "old_user_id" to old.id.toString(), "matched" to old.id.toString()), rec.data)
    }
}
