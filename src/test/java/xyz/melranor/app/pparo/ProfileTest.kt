/*
 * Robolectric tests of viewing another user's profile: from a search row, which spends points or
 * leads to purchase when they are short, and from a direct intent, where like and bookmark are
 * toggled through a confirm dialog. tapSearchResult sets up MainActivity, opens the search tab,
 * waits for rows and clicks the row whose SearchUser target matches. openProfile launches
 * BrowseProfileActivity with the target id and waits for the header. confirm and idleForDialog
 * wait for the tagged dialog to be showing before its OK is clicked.
 */
package xyz.melranor.app.pparo

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import xyz.melranor.app.pparo.model.entity.SearchUser
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import xyz.melranor.app.pparo.ui.fragment.SearchFragment

class ProfileTest : AppTestBase() {

    @Test
    fun searchResultOpensProfileForPointsAndShowsIt() {
        // Today's login bonus is marked as given, so the 100 points change only by the view fee:
        // 100 to 90.
        val me = registeredUser(points = 100).apply { lastLoginBonus = server.state.today() }
        val main = tapSearchResult(5)
        idleUntil { nextStarted(main)?.component?.className == BrowseProfileActivity::class.java.name }
        assertEquals(90, me.points)

        // Robolectric does not start the activity Main asked for, so the recorded intent is
        // launched by hand.
        val bp = launch(BrowseProfileActivity::class.java, nextStarted(main))
        val header = bp.findViewById<TextView>(R.id.tvHeaderBwPf)
        idleUntil { header.text == "たける" }
        val t = server.state.user(5)!!
        assertEquals("愛知県名古屋市", bp.findViewById<TextView>(R.id.tvPrefBwPf).text.toString())
        assertEquals("${server.state.age(t)}歳", bp.findViewById<TextView>(R.id.tvAgeBwPf).text.toString())
        assertEquals("男性", bp.findViewById<TextView>(R.id.tvSexBwPf).text.toString())
        assertEquals(t.comment, bp.findViewById<TextView>(R.id.tvCommentBwPf).text.toString())
        val photo = (bp.findViewById<ImageView>(R.id.ivPhotoBwPf).drawable as BitmapDrawable).bitmap
        // A user with no photo shows the ic_nophoto drawable, compared pixel by pixel with the
        // decoded resource.
        assertTrue(photo.sameAs(BitmapFactory.decodeResource(bp.resources, R.drawable.ic_nophoto)))
        // たける has set three of the four appeal categories.
        assertEquals(3, bp.findViewById<ListView>(R.id.nslvAppealBwPf).adapter.count)
        // Viewing the profile must record a visit from me to user 5.
        assertTrue(server.state.visits.any { it.visitor == me.id && it.visited == 5L })
    }

    @Test
    fun tooFewPointsForProfileLeadToPurchase() {
        // 5 points is below the 10 the view took in the first test, so the search fragment's child
        // manager shows the general dialog.
        val me = registeredUser(points = 5).apply { lastLoginBonus = server.state.today() }
        val main = tapSearchResult(2)
        val search = main.supportFragmentManager.findFragmentById(R.id.flContentMain) as SearchFragment
        val dlg = idleForDialog(search.childFragmentManager, R.string.dlg_tag_general)
        dlg.dialog!!.findViewById<View>(R.id.btAcptGenDlg).performClick()
        assertEquals(PurchaseActivity::class.java.name, nextStarted(main)?.component?.className)
        // Nothing is charged and user 2 is not added to the viewed list.
        assertEquals(5, me.points)
        assertFalse(me.viewed.contains(2L))
    }

    @Test
    fun likeAndCancelFromProfile() {
        val me = registeredUser(points = 100)
        val bp = openProfile(2)
        confirm(bp, R.id.vFavoriteBwPf)
        idleUntil { lastToast() == "いいねを送信しました" }
        assertTrue(server.state.liked(me.id, 2))
        // A like costs 20 points: 100 becomes 80, and the second confirm removes the like.
        assertEquals(80, me.points)

        confirm(bp, R.id.vFavoriteBwPf)
        idleUntil { lastToast() == "解除しました" }
        assertFalse(server.state.liked(me.id, 2))
    }

    @Test
    fun bookmarkAndUnbookmarkFromProfile() {
        val me = registeredUser()
        val bp = openProfile(3)
        confirm(bp, R.id.vBookmarkBwPf)
        idleUntil { lastToast() == "追加しました" }
        assertTrue(server.state.bookmarked(me.id, 3))

        confirm(bp, R.id.vBookmarkBwPf)
        idleUntil { lastToast() == "解除しました" }
        assertFalse(server.state.bookmarked(me.id, 3))
    }

    /** MainActivity, search tab, tap the row of [target]. */
    private fun tapSearchResult(target: Long): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ibSearchMain).performClick()
        // A null list view counts as zero rows, so the wait goes on until the tab's list has
        // loaded.
        idleUntil { main.findViewById<ListView>(R.id.lvBodySchNml)?.count ?: 0 > 0 }
        val lv = main.findViewById<ListView>(R.id.lvBodySchNml)
        // first throws if no row has the target, failing the test there.
        val pos = (0 until lv.count).first { (lv.adapter.getItem(it) as SearchUser).target == target }
        lv.performItemClick(null, pos, pos.toLong())
        return main
    }

    private fun openProfile(target: Long): BrowseProfileActivity {
        val intent = Intent(app, BrowseProfileActivity::class.java).putExtra(app.getString(R.string.intent_target_id), target)
        val bp = launch(BrowseProfileActivity::class.java, intent)
        idleUntil { bp.findViewById<TextView>(R.id.tvHeaderBwPf).text.isNotEmpty() }
        return bp
    }

    /** Taps [button] and OK in the confirm dialog. */
    private fun confirm(bp: BrowseProfileActivity, button: Int) {
        bp.findViewById<View>(button).performClick()
        idleForDialog(bp.supportFragmentManager, R.string.dlg_tag_confirm).dialog!!.findViewById<View>(R.id.btAcceptCnfDlg).performClick()
    }

    private fun idleForDialog(fm: FragmentManager, tag: Int): DialogFragment {
        // Showing, not just attached: OK is clicked only on a dialog that is up.
        idleUntil { (fm.findFragmentByTag(app.getString(tag)) as? DialogFragment)?.dialog?.isShowing == true }
        return fm.findFragmentByTag(app.getString(tag)) as DialogFragment
    }
}
