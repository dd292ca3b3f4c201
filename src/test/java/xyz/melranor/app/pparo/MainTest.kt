/*
 * Robolectric tests of MainActivity: unread and menu badges with the /main refresh on resume,
 * footer tab switching and its back stack, the drawer, queued bonus dialogs followed by my page's
 * popup, recreation while a dialog shows, the reload loop across pause and resume, link handling
 * in my page's WebViews, and the JavaScript bridge. page reads the HTML last loaded into the
 * my-page WebView through Robolectric's shadow, and shownDialog finds a tagged DialogFragment only
 * while its dialog is showing. acceptImage and settle each return only once their condition holds,
 * so the step a test takes next sees the state it needs.
 */
package xyz.melranor.app.pparo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import xyz.melranor.app.pparo.ui.activity.AppealActivity
import xyz.melranor.app.pparo.ui.activity.DeleteActivity
import xyz.melranor.app.pparo.ui.activity.HelpActivity
import xyz.melranor.app.pparo.ui.activity.InformationActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MakeProfileActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.activity.RankActivity
import xyz.melranor.app.pparo.ui.activity.SelfProfileActivity
import xyz.melranor.app.pparo.ui.activity.TicketActivity
import xyz.melranor.app.pparo.ui.fragment.BookmarkFragment
import xyz.melranor.app.pparo.ui.fragment.ChatFragment
import xyz.melranor.app.pparo.ui.fragment.FavoriteFragment
import xyz.melranor.app.pparo.ui.fragment.MypageFragment
import xyz.melranor.app.pparo.ui.fragment.SearchFragment

class MainTest : AppTestBase() {

    /**
     * Null until the WebView has had data loaded with a base URL.
     */
    private fun MainActivity.page(): String? =
        shadowOf(findViewById<WebView>(R.id.wvBodyMypage)).lastLoadDataWithBaseURL?.data

    /**
     * Null both when no fragment has the tag and when its dialog is not showing, so a dismissed
     * dialog still attached counts as absent.
     */
    private fun MainActivity.shownDialog(tag: Int): DialogFragment? =
        (supportFragmentManager.findFragmentByTag(getString(tag)) as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }

    /** Clicks OK on the image dialog showing [text] and returns once it has gone. */
    private fun MainActivity.acceptImage(text: String) {
        // Waits for the dialog with this exact message, so successive calls accept the queued
        // dialogs in the order given.
        idleUntil { shownDialog(R.string.dlg_tag_image)?.dialog?.findViewById<TextView>(R.id.tvMsgImgDlg)?.text == text }
        shownDialog(R.string.dlg_tag_image)!!.dialog!!.findViewById<View>(R.id.btAcptImgDlg).performClick()
        // Idling the main looper lets the dismissal and whatever it posts run before the caller
        // goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Runs the drawer's slide until [done]: its scroller moves only while the views are drawn. */
    private fun MainActivity.settle(done: () -> Boolean) {
        // A 1x1 bitmap is enough: only the act of drawing matters, not the pixels.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        idleUntil { idleFor(20); window.decorView.draw(canvas); done() }
    }

    @Test
    fun mainShowsBadgesSwitchesTabsAndOpensDrawer() {
        val user = registeredUser()
        // Today as the last login bonus keeps the bonus image dialog from coming up, which the
        // recreation test below relies on getting without it.
        user.lastLoginBonus = server.state.today()
        // One unread message from user 2 must make the unread badge read 1.
        server.state.message(2, user.id, "こんにちは")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val unread = main.findViewById<TextView>(R.id.tvUnreadMain)
        idleUntil { unread.text == "1" }
        assertEquals(View.VISIBLE, unread.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ivNewerMain).visibility)
        assertEquals("2", main.findViewById<TextView>(R.id.tvBadgeMenu).text)
        // Setup must have requested the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)

        // /main runs again on resume
        server.state.message(3, user.id, "はじめまして")
        controller.pause().resume()
        idleUntil { unread.text == "2" }

        // tabs: a tab already on top is not shown again
        val fm = main.supportFragmentManager
        // My page is on top from the start, so clicking its button adds no back-stack entry.
        main.findViewById<View>(R.id.ibMypageMain).performClick()
        assertEquals(0, fm.backStackEntryCount)
        val tabs = listOf(
            R.id.ibSearchMain to SearchFragment::class.java, R.id.ibFavoriteMain to FavoriteFragment::class.java,
            R.id.ibBookmarkMain to BookmarkFragment::class.java, R.id.ibChatMain to ChatFragment::class.java,
            R.id.ibMypageMain to MypageFragment::class.java
        )
        // Each first click shows the tab and waits until both the container and app.topFragment
        // hold its class; the second click must add nothing, so after tab i the count is i + 1,
        // from 1 after Search to 5 after returning to My page.
        for ((i, tab) in tabs.withIndex()) {
            main.findViewById<View>(tab.first).performClick()
            idleUntil { tab.second.isInstance(fm.findFragmentById(R.id.flContentMain)) && tab.second.isInstance(app.topFragment) }
            main.findViewById<View>(tab.first).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(i + 1, fm.backStackEntryCount)
        }
        assertEquals(app.getString(R.string.txt_mypage_main), main.findViewById<TextView>(R.id.tvHeaderMain).text)

        // drawer
        val drawer = main.findViewById<DrawerLayout>(R.id.dlRootMain)
        // The drawer opens from the right; clicking ibActiveMenu must close it again, each time
        // after the slide has been drawn through.
        main.findViewById<View>(R.id.ibMenuMain).performClick()
        main.settle { drawer.isDrawerOpen(Gravity.RIGHT) }
        main.findViewById<View>(R.id.ibActiveMenu).performClick()
        main.settle { !drawer.isDrawerOpen(Gravity.RIGHT) }
    }

    @Test
    fun bonusDialogsAreQueuedThenPopupThenPageReloads() {
        val user = registeredUser()
        // Pending registration points and a birthday 30 years back; the three image dialogs below
        // must come in this order, the first naming the 50 points.
        user.regBonusPending = 50
        user.birthday = server.state.today().minusYears(30)
        // MakeProfileActivity is only built, with no lifecycle run, and set as app.topActivity
        // before Main is launched.
        app.topActivity = Robolectric.buildActivity(MakeProfileActivity::class.java).get()
        val main = launch(MainActivity::class.java)
        idleUntil { main.page() != null }
        main.acceptImage("ようこそ\n50ポイントを追加しました。")
        main.acceptImage("無料ポイントGET!\n100ポイントを追加しました。")
        main.acceptImage("無料ポイントGET!\n10ポイント追加しました。")
        // the unread notice comes as my page's popup, after the bonus dialogs
        idleUntil { main.shownDialog(R.string.dlg_tag_popup) != null }
        // No image dialog may show together with the popup.
        assertNull(main.shownDialog(R.string.dlg_tag_image))
        // Points changed on the server before OK, so the >999< in the reloaded HTML shows that
        // accepting the popup reloaded my page.
        server.state.setPoints(user.id, 999)
        main.shownDialog(R.string.dlg_tag_popup)!!.dialog!!.findViewById<View>(R.id.btAcptPopDlg).performClick()
        idleUntil { main.page()?.contains(">999<") == true }
    }

    @Test
    fun mainShowingABonusDialogSurvivesRecreation() {
        registeredUser()
        // Without today's login bonus set, a bonus image dialog appears.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { controller.get().shownDialog(R.string.dlg_tag_image) != null }
        controller.recreate()
        // The tagged dialog fragment must be restored in the recreated activity's fragment
        // manager.
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag(app.getString(R.string.dlg_tag_image)))
    }

    @Test
    fun aMainReplyAfterLeavingLeavesTheReloadToTheNextResume() {
        val user = registeredUser()
        user.lastLoginBonus = server.state.today()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val badge = main.findViewById<TextView>(R.id.tvBadgeMenu)
        idleUntil { main.shownDialog(R.string.dlg_tag_popup) != null }
        // Each notice raises the menu badge by one: 3 after this one, 4 after the next.
        server.state.notify(user.id, "新機能のお知らせ", "<p>本文</p>")
        main.shownDialog(R.string.dlg_tag_popup)!!.dialog!!.findViewById<View>(R.id.btAcptPopDlg).performClick()
        // the reload loop is back, and its first reply is in
        idleUntil { badge.text == "3" }
        // a push reloads the top screen, and the user leaves it before the reply
        server.state.notify(user.id, "もうひとつのお知らせ", "<p>本文</p>")
        // reloadMain is called as a push would call it, and pause follows before the reply
        // arrives.
        main.reloadMain()
        controller.pause()
        idleUntil { badge.text == "4" }
        // The late reply still updates the badge, but the loop thread is not restarted while
        // paused; resume starts it again.
        assertNull(main.thdObserve)
        controller.resume()
        assertNotNull(main.thdObserve)
    }

    @Test
    fun mypageShowsPageAllowListAndPopup() {
        val user = registeredUser(name = "はなこ", points = 321)
        user.lastLoginBonus = server.state.today()
        val main = launch(MainActivity::class.java)
        // My page's HTML carries the name with its honorific and the points between tags.
        idleUntil { main.page()?.contains("はなこ さん") == true }
        assertTrue(main.page()!!.contains(">321<"))
        idleUntil { main.shownDialog(R.string.dlg_tag_popup) != null }

        // links: inside apiRoot and on the server's allow list stay in the WebView, others open the browser
        val wv = main.findViewById<WebView>(R.id.wvBodyMypage)
        val client = shadowOf(wv).webViewClient
        @Suppress("DEPRECATION")
        idleUntil { !client.shouldOverrideUrlLoading(wv, server.state.insideUrls[0] + "faq") }
        // Cleared so that the next started activity checked is the one the outside link starts.
        shadowOf(main).clearNextStartedActivities()
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(wv, "${Constants.apiRoot}/variousInfo/rule"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://other.example/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        assertKeepsOutsideLinksOut(wv, allowed = server.state.insideUrls[0])
        assertKeepsOutsideLinksOut(main.shownDialog(R.string.dlg_tag_popup)!!.dialog!!.findViewById(R.id.wvBodyPopDlg))

        // Leaving before my page and its popup arrive (the server holds them till then) is no crash.
        val page = synchronized(server.state) {
            val left = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(left.get().findViewById<WebView>(R.id.wvBodyMypage)).also { left.pause().stop().destroy() }
        }
        idleUntil { page.lastLoadDataWithBaseURL != null }
    }

    @Test
    fun bridgeOpensEachScreenAndToastsUnknownId() {
        registeredUser()
        val main = launch(MainActivity::class.java)
        val wv = main.findViewById<WebView>(R.id.wvBodyMypage)
        shadowOf(main).clearNextStartedActivities()
        val bridge = shadowOf(wv).getJavascriptInterface(app.getString(R.string.class_js_bridge)) as JavaScriptBridge
        val screens = listOf(
            SelfProfileActivity::class.java, AppealActivity::class.java, RankActivity::class.java, TicketActivity::class.java,
            HelpActivity::class.java, PurchaseActivity::class.java, InformationActivity::class.java, DeleteActivity::class.java
        )
        // Ids 1 to 8 open the listed screens in order; id 9 starts nothing and shows the
        // unknown-id toast.
        for ((i, screen) in screens.withIndex()) {
            bridge.openActivity(i + 1)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        bridge.openActivity(9)
        assertEquals("不明なIDです", lastToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
