/*
 * Robolectric tests of the bookmark and footprint lists reached from MainActivity's footer:
 * paging, the reload on resume, releasing a bookmark and opening a profile from a row. openTab
 * sets up the activity, clicks a footer button, selects a page in the given TabLayout if asked,
 * and waits on loaded, which here only needs every ProgressDialog to have dropped its dialog.
 * fragments takes the activity's own fragments plus two levels of children, so both the list
 * fragments and the confirm dialog are found in it. Each test sets a small server page size so
 * that a first page, one more page and a no-more toast follow in turn.
 */
package xyz.melranor.app.pparo

import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.server.Bookmark
import stubs.server.ServerState
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.fragment.ProgressDialog
import xyz.melranor.app.pparo.ui.fragment.BookmarkFragment
import xyz.melranor.app.pparo.ui.fragment.FootprintFragment

class ListsTest : AppTestBase() {

    private lateinit var main: ActivityController<MainActivity>
    private val act get() = main.get()

    /** MainActivity with a footer tab opened by its button ([button]), on pager page [page]. */
    private fun openTab(button: Int, tabs: Int = 0, page: Int = 0) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        act.findViewById<View>(button).performClick()
        idleFor(1000)
        if (page != 0) act.findViewById<TabLayout>(tabs).getTabAt(page)!!.select()
        idleUntil { loaded() }
    }

    private fun fragments(): List<Fragment> = act.supportFragmentManager.fragments.flatMap { f ->
        listOf(f) + f.childFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
    }

    /**
     * A ProgressDialog whose dialog is null counts as gone; with none showing the screen counts as
     * loaded.
     */
    private fun loaded() = fragments().none { it is ProgressDialog && it.dialog != null }

    private fun resume() {
        main.pause().resume()
        idleFor(500)
        idleUntil { loaded() }
    }

    /**
     * getLongExtra falls back to 0, so a missing extra fails the id check unless the expected id
     * is 0.
     */
    private fun opensProfileOf(lv: ListView, pos: Int, id: Long) {
        lv.performItemClick(null, pos, pos.toLong())
        idleUntil { nextStarted(act)?.component?.className == BrowseProfileActivity::class.java.name }
        val intent = nextStarted(act)!!
        assertEquals(BrowseProfileActivity::class.java.name, intent.component?.className)
        assertEquals(id, intent.getLongExtra(act.getString(R.string.intent_target_id), 0))
    }

    @Test
    fun bookmarkListPagesGetsDifferenceReleasesAfterConfirmAndOpensProfile() {
        val me = registeredUser()
        server.state.pageSize = 5
        val seeds = server.state.seedUsers
        // Each bookmark is stamped with the server's current time; later ones sort first, so with
        // seeds 0 to 5 seed 5 heads the first page of 5.
        val bookmark = { i: Int -> server.state.bookmarks += Bookmark(server.state.nextId(), me.id, seeds[i].id, server.state.now()) }
        (0..5).forEach(bookmark)
        openTab(R.id.ibBookmarkMain)
        val lv = act.findViewById<ListView>(R.id.lvBodyBkmk)
        val fragment = fragments().first { it is BookmarkFragment } as BookmarkFragment
        assertEquals(5, lv.adapter.count)
        assertEquals(seeds[5].nickname, rowText(lv, 0, R.id.tvNameBkmk))
        scrollToEnd(lv, fragment)
        idleUntil { lv.adapter.count == 6 && loaded() }
        scrollToEnd(lv, fragment)
        idleUntil { lastToast() == "これ以上のお気に入りはありません" && loaded() }

        // Bookmark 6 is the newest, so after resume it is row 0 of 7.
        bookmark(6)
        resume()
        assertEquals(7, lv.adapter.count)
        // Selecting position 0 puts the new row at child 0, so the release button clicked is
        // seeds[6]'s.
        lv.setSelection(0)
        idleFor(200)
        lv.getChildAt(0).findViewById<View>(R.id.tvReleaseBkmk).performClick()
        idleUntil { fragments().any { it.tag == act.getString(R.string.dlg_tag_confirm) } }
        val confirm = fragments().first { it.tag == act.getString(R.string.dlg_tag_confirm) } as DialogFragment
        // Accepting releases seeds[6]'s bookmark: the list drops to 6 rows and seeds[5] is row 0
        // again, which the profile check below relies on.
        confirm.dialog!!.findViewById<View>(R.id.btAcceptCnfDlg).performClick()
        idleUntil { lv.adapter.count == 6 && loaded() }
        assertFalse(server.state.bookmarked(me.id, seeds[6].id))
        assertEquals("解除しました", lastToast())

        opensProfileOf(lv, 0, seeds[5].id)
        leaveBeforePointShort(me, lv, 1, main)
    }

    @Test
    fun footprintsPageWithVisitTimeGetDifferenceAndOpenProfile() {
        val me = registeredUser()
        // Page size 4 with six visits: 4 rows, then the last 2 on scroll, then the no-more toast.
        server.state.pageSize = 4
        val seeds = server.state.seedUsers
        (0..5).forEach { server.state.visit(seeds[it].id, me.id) }
        // Footprints sit on page 1 of the pager in the chat tab.
        openTab(R.id.ibChatMain, R.id.tlContainerChat, page = 1)
        val lv = act.findViewById<ListView>(R.id.lvBodyFtpt)
        val fragment = fragments().first { it is FootprintFragment } as FootprintFragment
        assertEquals(4, lv.adapter.count)
        assertEquals(seeds[5].nickname, rowText(lv, 0, R.id.tvNameFtpt))
        scrollToEnd(lv, fragment)
        idleUntil { lv.adapter.count == 6 && loaded() }
        scrollToEnd(lv, fragment)
        idleUntil { lastToast() == "これ以上の足跡はありません" && loaded() }

        // A repeat visit moves the visitor to the top with the new time.
        val visit = server.state.visit(seeds[0].id, me.id)
        resume()
        // The count stays 6: seeds[0]'s row is moved, not added a second time.
        assertEquals(6, lv.adapter.count)
        assertEquals(seeds[0].nickname, rowText(lv, 0, R.id.tvNameFtpt))
        // The row shows the new visit's time in the server's short format.
        assertEquals(visit.time.format(ServerState.shortFmt), rowText(lv, 0, R.id.tvPastTimeFtpt))

        opensProfileOf(lv, 0, seeds[0].id)
        leaveBeforePointShort(me, lv, 1, main)
    }
}
