/*
 * Opens each drawer item's screen from MainActivity and checks its behaviour. Help shows the
 * user's points and closes on back, and the legal pages load their documents with the user id.
 * Contact validates and sends an inquiry, and delete builds a mail intent or shows a launch error
 * when no mailer exists. fromDrawer starts the screen from the intent MainActivity queued, and
 * dialogOk taps the showing GeneralDialog's OK button.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.ui.activity.ContactActivity
import xyz.melranor.app.pparo.ui.activity.DeleteActivity
import xyz.melranor.app.pparo.ui.activity.HelpActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog
import xyz.melranor.app.pparo.ui.fragment.ProgressDialog

class DrawerPagesTest : AppTestBase() {

    /** Opens the screen of drawer item [menuId] from MainActivity; returns both. */
    private fun fromDrawer(menuId: Int): Pair<MainActivity, AppCompatActivity> {
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(menuId).performClick()
        // Skips MainActivity's own POST_NOTIFICATIONS request.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component != null }
        @Suppress("UNCHECKED_CAST")
        return main to launch(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent)
    }

    private fun AppCompatActivity.dialogOk() {
        idleFor(100)
        // Taps the newest showing GeneralDialog; last throws if none is showing.
        supportFragmentManager.fragments.filterIsInstance<GeneralDialog>().mapNotNull { it.dialog }.last { it.isShowing }
            .findViewById<View>(R.id.btAcptGenDlg).performClick()
        idleFor(100)
    }

    @Test
    fun helpShowsItsPageAndBackClosesHelp() {
        val me = registeredUser()
        val (main, help) = fromDrawer(R.id.tvHelpMenu)
        assertTrue(help is HelpActivity)
        val wv = shadowOf(help.findViewById<WebView>(R.id.wvBodyHelp))
        idleUntil { wv.lastLoadDataWithBaseURL != null }
        // The help page is loaded from data, and its HTML must carry the user's current points.
        assertTrue(wv.lastLoadDataWithBaseURL.data.contains("現在の保有ポイント: ${me.points} pt"))
        help.onBackPressedDispatcher.onBackPressed()
        // Back closes help and leaves MainActivity running.
        assertTrue(help.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun legalPagesLoadTheirDocuments() {
        val me = registeredUser()
        // Each triple is the menu item, its WebView and the document's path segment.
        val pages = listOf(
            Triple(R.id.tvRuleMenu, R.id.wvBodyRule, "rule"), Triple(R.id.tvPolicyMenu, R.id.wvBodyPolicy, "policy"),
            Triple(R.id.tvCommerceMenu, R.id.wvBodyCmce, "commercial"), Triple(R.id.tvCompanyMenu, R.id.wvBodyComp, "company"))
        for ((menu, web, doc) in pages) {
            val page = fromDrawer(menu).second
            val url = shadowOf(page.findViewById<WebView>(web)).lastLoadedUrl
            // Each document URL carries the user id as a query parameter.
            assertEquals("${Constants.apiRoot}/variousInfo/$doc?user_id=${me.id}", url)
            assertKeepsOutsideLinksOut(page.findViewById(web))
        }
    }

    @Test
    fun contactChecksItsInputAndSendsTheInquiry() {
        val me = registeredUser()
        val contact = fromDrawer(R.id.tvContactMenu).second
        assertTrue(contact is ContactActivity)
        // The screen's first load shows the progress dialog; input is checked only after it goes
        // away.
        idleUntil { contact.supportFragmentManager.fragments.none { it is ProgressDialog } }
        val body = contact.findViewById<EditText>(R.id.etBodyCnct)
        val send = contact.findViewById<View>(R.id.btSendCnct)
        send.performClick()
        assertEquals("入力エラー" to "問い合わせ内容を入力してください", contact.generalDialog())
        contact.dialogOk()
        // The length limit comes from the server state, so limit + 1 characters is one past it.
        val limit = server.state.limits.informationMsgLength
        body.setText("あ".repeat(limit + 1))
        send.performClick()
        assertEquals("入力エラー" to "問い合わせ内容は${limit}文字以内で指定してください", contact.generalDialog())
        contact.dialogOk()
        // Neither refused input reached the server.
        assertTrue(server.state.contacts.isEmpty())

        body.setText("ポイントについて")
        send.performClick()
        idleUntil { contact.generalDialog()?.first == "問い合わせを受け付けました" }
        assertEquals("", body.text.toString())
        // The body is stored under contact_body, the key ContactClient sends it with.
        assertEquals(me.id to "ポイントについて", server.state.contacts.single().let { it.userId to it.data["contact_body"] })
    }

    @Test
    fun deleteBuildsTheMailIntentOrShowsLaunchError() {
        val me = registeredUser(name = "けすひと")
        val del = fromDrawer(R.id.tvDeleteMenu).second
        assertTrue(del is DeleteActivity)
        // The first tap shows the mail settings notice. OK then tries to start a mailer, and with
        // none installed the launch-error dialog follows.
        del.findViewById<View>(R.id.btMailDel).performClick()
        assertEquals("メール受信設定", del.generalDialog()?.first)
        del.dialogOk()
        assertEquals("起動エラー" to "起動可能なメーラーが見つかりません", del.generalDialog())
        del.dialogOk()

        // Registers an activity that accepts SENDTO mailto intents, so the second try finds a
        // mailer.
        val mailer = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mailer)
            addIntentFilterForActivity(mailer, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        }
        del.findViewById<View>(R.id.btMailDel).performClick()
        del.dialogOk()
        // Skips any other started intents until the SENDTO one.
        val mail = generateSequence { shadowOf(del as Activity).nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("info@app.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("アカウント削除申請", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The mail body identifies the account by user id and nickname.
        assertTrue(text.contains("ユーザーID：${me.id}") && text.contains("ニックネーム：けすひと"))
    }
}
