/*
 * Tests SearchFragment, which MainActivity shows in flContentMain after the search button is
 * tapped. Its list and tile views show the same results page by page, and a resume reloads them.
 * Detail conditions are saved to preferences, read back by a new screen and cleared by the clear
 * button.
 */
package xyz.melranor.app.pparo

import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.fragment.SearchFragment

class SearchTest : AppTestBase() {

    @Test
    fun searchShowsListAndTilePagesToTheEndAndRefreshesAfterProfile() {
        val me = registeredUser()
        // 25 extra users plus the server's own. The first page shows 20, the second brings the
        // total to 32, and a third request only shows the end-of-results toast.
        repeat(25) { n ->
            server.state.createUser("extra-$n").apply { nickname = "u$n"; registered = true; birthday = java.time.LocalDate.of(1990, 1, 1) }
        }
        val main = openSearch()
        val search = searchOf(main)
        val lv = main.get().findViewById<ListView>(R.id.lvBodySchNml)
        val gv = main.get().findViewById<GridView>(R.id.gvBodySchTile)
        idleUntil { lv.count == 20 }
        // The tile grid shows the same result set as the list, row for row in count.
        assertEquals(20, gv.count)

        // Scrolling the list reuses its rows; reaching the last one loads the next page, then the end.
        scrollToEnd(lv, search)
        idleUntil { lv.count == 32 }
        assertEquals(32, gv.count)
        scrollToEnd(lv, search)
        idleUntil { lastToast() == "これ以上の検索結果はありません" }

        // Open a profile; meanwhile another shown user leaves and the opened one gets bookmarked.
        val opened = (lv.adapter.getItem(0) as SearchUser).target
        lv.performItemClick(null, 0, 0)
        idleUntil { nextStarted(main.get())?.component?.className == BrowseProfileActivity::class.java.name }
        val gone = (lv.adapter.getItem(1) as SearchUser).target
        server.state.setActive(gone, false)
        // While the profile is open, one shown user is deactivated and the opened user is
        // bookmarked, both directly on the server.
        server.state.bookmarks += stubs.server.Bookmark(server.state.nextId(), me.id, opened, server.state.now())
        // Pausing and resuming MainActivity must reload the results: the deactivated user drops
        // out (32 to 31) and the bookmark flag shows on the opened user.
        main.pause().resume()
        idleUntil { lv.count == 31 }
        val shown = (0 until lv.count).map { lv.adapter.getItem(it) as SearchUser }
        assertFalse(shown.any { it.target == gone })
        assertTrue(shown.first { it.target == opened }.bookmark)
    }

    @Test
    fun detailConditionsFilterAreSavedAndCleared() {
        registeredUser()
        var main = openSearch()
        // Seven users match without conditions. Sex position 2 narrows them to 4, all FEMALE, and
        // the detail icon shows that conditions are active.
        idleUntil { main.get().findViewById<ListView>(R.id.lvBodySchNml).count == 7 }
        main.get().findViewById<Spinner>(R.id.spSexSchDtl).setSelection(2)
        main.get().findViewById<View>(R.id.btExecSchDtl).performClick()
        idleUntil { main.get().findViewById<ListView>(R.id.lvBodySchNml).count == 4 }
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.ivDetailActiveSch).visibility)

        // A new screen reads the saved conditions: still only women, and the detail tab shows them.
        main = openSearch()
        val lv = main.get().findViewById<ListView>(R.id.lvBodySchNml)
        val spSex = main.get().findViewById<Spinner>(R.id.spSexSchDtl)
        idleUntil { lv.count == 4 && spSex.selectedItemPosition == 2 }
        assertTrue((0 until 4).all { (lv.adapter.getItem(it) as SearchUser).sex == UserSex.FEMALE })
        // The saved value is the spinner position 2. The -1 default means it must really be
        // stored.
        assertEquals(2, app.loadPrefAs(app.getString(R.string.search_sex), -1))

        main.get().findViewById<View>(R.id.btClearSchDtl).performClick()
        assertEquals("検索条件をクリアしました", lastToast())
        // Clearing stores -1; the 0 default makes sure a missing key does not pass.
        assertEquals(-1, app.loadPrefAs(app.getString(R.string.search_sex), 0))
        main.get().findViewById<View>(R.id.btExecSchDtl).performClick()
        idleUntil { lv.count == 7 }
    }

    private fun openSearch(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.ibSearchMain).performClick()
        // The fragment swap is not immediate, so this waits until the container holds a
        // SearchFragment.
        idleUntil { main.get().supportFragmentManager.findFragmentById(R.id.flContentMain) is SearchFragment }
        return main
    }

    private fun searchOf(main: ActivityController<MainActivity>) =
        main.get().supportFragmentManager.findFragmentById(R.id.flContentMain) as SearchFragment
}
