/*
 * Robolectric tests of the Favorite tab in MainActivity, run against the stub server, whose state
 * each test seeds with users and likes before opening the screen. openFavorite sets up the
 * activity, clicks the footer button, selects a pager tab if asked and waits on loaded. resume
 * drives a pause/resume cycle so the screen fetches again from server state changed since.
 * fragments lists the children and grandchildren of the activity's fragments, not those fragments
 * themselves, and that list is where ProgressDialog, the general dialog and FavoriteSendFragment
 * are looked up.
 */
package xyz.melranor.app.pparo

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.User
import xyz.melranor.app.pparo.ui.activity.AppealActivity
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.fragment.ProgressDialog
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.fragment.FavoriteSendFragment

class LikesTest : AppTestBase() {

    /**
     * Assigned only by openFavorite; act and every helper read through it, so using them before
     * openFavorite throws for an uninitialised lateinit.
     */
    private lateinit var main: ActivityController<MainActivity>
    private val act get() = main.get()

    /** MainActivity with the Favorite tab opened by its footer button, on [page]. */
    private fun openFavorite(page: Int = 0) {
        // Robolectric's setup() takes the activity through create, start and resume and makes it
        // visible.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        act.findViewById<View>(R.id.ibFavoriteMain).performClick()
        // The fixed idle runs the clock before the TabLayout inside the opened tab is looked up;
        // page 0 is the default tab and skips the select.
        idleFor(1000)
        if (page != 0) act.findViewById<TabLayout>(R.id.tlContainerFvrt).getTabAt(page)!!.select()
        idleUntil { loaded() }
    }

    /**
     * Loaded needs the card content layout to exist and no ProgressDialog in the flattened list to
     * still hold a dialog; a ProgressDialog whose dialog is null counts as gone.
     */
    private fun loaded() = act.findViewById<View?>(R.id.clContentFvRv) != null && fragments().none { it is ProgressDialog && it.dialog != null }

    private fun fragments(): List<Fragment> = act.supportFragmentManager.fragments.flatMap { f ->
        f.childFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
    }

    /**
     * The fixed idle after pause/resume comes before loaded is polled, so that the poll does not
     * pass on the screen as it stood before the reload began.
     */
    private fun resume() {
        main.pause().resume()
        idleFor(500)
        idleUntil { loaded() }
    }

    /** Idles with the clock moving (card animations) until [done] holds. */
    private fun waitFor(done: () -> Boolean) = idleUntil { idleFor(50); done() }

    /**
     * Null when the card has no drawable or the drawable is not a BitmapDrawable, so
     * assertNotNull(photo()) checks that a bitmap image was set.
     */
    private fun photo() = (act.findViewById<ImageView>(R.id.ivTargetFvRv).drawable as? BitmapDrawable)?.bitmap

    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    /**
     * A user the stub server seeds for every test, by position in its list.
     */
    private fun seed(n: Int): User = server.state.seedUsers[n]

    @Test
    fun receivedLikesLoadEmptyPanelAndDifferenceWithTopImage() {
        val me = registeredUser()
        openFavorite()
        // With no likes received the empty panel shows, and its button must start AppealActivity.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.clEmptyFvRv).visibility)
        act.findViewById<View>(R.id.btEmptyFvRv).performClick()
        assertEquals(AppealActivity::class.java.name, nextStarted(act)?.component?.className)

        // Seed 0 likes me; after the reload its card shows with the new mark visible.
        server.state.like(seed(0).id, me.id)
        resume()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.clContentFvRv).visibility)
        assertEquals(seed(0).nickname, text(R.id.tvNameFvRv))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ivNewFvRv).visibility)

        // A newer like comes first, without a photo in the difference: /favorite/receiveImage brings it.
        server.state.like(seed(1).id, me.id)
        resume()
        // Waits on the name, because the card on top is replaced only once the resume's reload is
        // in.
        idleUntil { text(R.id.tvNameFvRv) == seed(1).nickname }
        assertNotNull(photo())
    }

    @Test
    fun sorryMovesCardToEndNiceLikesBackAndPointShortageOpensPurchase() {
        // 20 points pay for one like (ProfileTest sees 100 become 80), so the first Nice succeeds
        // and the second falls short.
        val me = registeredUser(points = 20)
        val (a, b) = seed(0) to seed(1)
        server.state.like(a.id, me.id)
        server.state.like(b.id, me.id)
        openFavorite()
        // b liked me last, so b's card is on top.
        assertEquals(b.nickname, text(R.id.tvNameFvRv))

        // Sorry must mark b's like as seen and bring a's card up; waitFor moves the clock so the
        // card animation ends and the content is shown again.
        act.findViewById<View>(R.id.clSorryFvRv).performClick()
        waitFor { text(R.id.tvNameFvRv) == a.nickname && act.findViewById<View>(R.id.clContentFvRv).isShown }
        assertTrue(server.state.likes.first { it.from == b.id }.seen)
        assertNotNull(photo())

        // Nice likes a back and spends the points; b comes round again, its new mark now invisible
        // because its like was seen.
        act.findViewById<View>(R.id.clNiceFvRv).performClick()
        waitFor { text(R.id.tvNameFvRv) == b.nickname && act.findViewById<View>(R.id.clContentFvRv).isShown }
        assertTrue(server.state.liked(me.id, a.id))
        assertEquals("いいねを送信しました", lastToast())
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.ivNewFvRv).visibility)

        // No points left: the card stays and the dialog's OK opens the purchase screen.
        act.findViewById<View>(R.id.clNiceFvRv).performClick()
        // The shortage dialog is found in the flattened fragments by the general tag, and
        // meanwhile no like to b is recorded and b's card stays.
        idleUntil { fragments().any { it.tag == act.getString(R.string.dlg_tag_general) } }
        assertFalse(server.state.liked(me.id, b.id))
        assertEquals(b.nickname, text(R.id.tvNameFvRv))
        val dialog = fragments().first { it.tag == act.getString(R.string.dlg_tag_general) } as DialogFragment
        dialog.dialog!!.findViewById<View>(R.id.btAcptGenDlg).performClick()
        assertEquals(PurchaseActivity::class.java.name, nextStarted(act)?.component?.className)
    }

    @Test
    fun sentLikesPageWithRelationIconsDifferenceAndRowOpensProfile() {
        val me = registeredUser()
        // With page size 5 the test expects six sent likes (seeds 1 to 6): a first page of 5, one
        // more row on scroll, then the no-more toast.
        server.state.pageSize = 5
        val seeds = server.state.seedUsers
        seeds.drop(1).forEach { server.state.like(me.id, it.id) }
        // seeds[6] got my last like, so it heads the list, and its like back gives row 0 the
        // both-ways icon while row 1 gets the one-way icon.
        server.state.like(seeds[6].id, me.id)
        openFavorite(page = 1)
        val lv = act.findViewById<ListView>(R.id.lvBodyFvSd)
        val send = fragments().first { it is FavoriteSendFragment } as FavoriteSendFragment
        assertEquals(5, lv.adapter.count)
        assertEquals(seeds[6].nickname, rowText(lv, 0, R.id.tvNameFvSd))
        assertEquals(R.drawable.ic_kininaru_send_both, icon(lv, 0))
        assertEquals(R.drawable.ic_kininaru_send_either, icon(lv, 1))

        // Scrolling to the end asks for the next page; the second scroll finds nothing and toasts
        // that there are no more likes.
        scrollToEnd(lv, send)
        idleUntil { lv.adapter.count == 6 && loaded() }
        scrollToEnd(lv, send)
        idleUntil { lastToast() == "これ以上のいいねはありません" && loaded() }

        // The new sent like is merged in at the top on resume, giving 7 rows with seeds[0] first.
        server.state.like(me.id, seeds[0].id)
        resume()
        assertEquals(7, lv.adapter.count)
        assertEquals(seeds[0].nickname, rowText(lv, 0, R.id.tvNameFvSd))

        // With seeds[0] now first, row 1 is seeds[6], whose id the profile intent must carry.
        lv.performItemClick(null, 1, 1)
        idleUntil { nextStarted(act)?.component?.className == BrowseProfileActivity::class.java.name }
        val intent = nextStarted(act)!!
        assertEquals(BrowseProfileActivity::class.java.name, intent.component?.className)
        assertEquals(seeds[6].id, intent.getLongExtra(act.getString(R.string.intent_target_id), 0))
        leaveBeforePointShort(me, lv, 2, main)
    }

    /**
     * getView with a null convertView builds a fresh row for the position, so the icon can be read
     * whether or not the row is on screen; the resource id comes from Robolectric's shadow of the
     * drawable.
     */
    private fun icon(lv: ListView, pos: Int) =
        shadowOf(lv.adapter.getView(pos, null, lv).findViewById<ImageView>(R.id.ivRelationFvSd).drawable).createdFromResId
}
