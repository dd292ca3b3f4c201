/*
 * Tests the screens that the page's JavaScriptBridge opens by call id: 1 opens the profile editor,
 * 2 the appeal items, 3 the rank and 4 the tickets. openByJs lets the bridge start the screen from
 * a plain host Activity and launches whatever class the Intent names. Each test then edits or
 * reads the screen and checks the stub server's user fields or the bonus dialog's message.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.model.net.JavaScriptBridge
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class SelfProfileTest : AppTestBase() {

    /** Opens the screen that the page's JS bridge opens for [callId], once its first load is done. */
    private fun openByJs(callId: Int): AppCompatActivity {
        // The host is a bare Activity; only the Intent that the bridge starts from it is used.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JavaScriptBridge(host).openActivity(callId)
        val intent = nextStarted(host)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
        return launchLoadedBeforeLayout(cls, intent)
    }

    /** Message of the dialog shown last under [tag]. */
    private fun dialogMessage(act: AppCompatActivity, tag: Int = R.string.dlg_tag_general, msg: Int = R.id.tvMsgGenDlg) =
        (act.supportFragmentManager.findFragmentByTag(act.getString(tag)) as? DialogFragment)?.dialog
            ?.findViewById<TextView>(msg)?.text?.toString()

    private fun text(act: Activity, id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test
    fun editProfileWithPhoto() {
        val me = registeredUser()
        val profile = openByJs(1)
        // A registered user's nickname and comment are filled in on open, and the update button is
        // enabled.
        assertTrue(profile.findViewById<View>(R.id.btUpdateSfpf).isEnabled)
        assertEquals("テスト" to "よろしく", text(profile, R.id.etNicknameSfpf) to text(profile, R.id.etCommentSfpf))

        // The picker hands back a content Uri to a real JPEG.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val uri = Uri.parse("content://media.example/images/1")
        // The supplier makes a new stream each time the Uri is opened, so the app can read it more
        // than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        profile.findViewById<View>(R.id.vSelectorSfpf).performClick()
        val picker = shadowOf(profile).nextStartedActivityForResult
        // Hands the picker's result back as RESULT_OK with the Uri as its data, as a picker app
        // would.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        profile.findViewById<EditText>(R.id.etNicknameSfpf).setText("ハナコ")
        profile.findViewById<EditText>(R.id.etCommentSfpf).setText("写真を載せました")
        profile.findViewById<View>(R.id.btUpdateSfpf).performClick()
        idleUntil { dialogMessage(profile, R.string.dlg_tag_image, R.id.tvMsgImgDlg) != null }
        assertEquals("無料ポイントGET!\n30ポイントを追加しました", dialogMessage(profile, R.string.dlg_tag_image, R.id.tvMsgImgDlg))
        // Points end at 130, which includes the 30-point bonus named in the dialog, and a photo is
        // stored.
        assertEquals(listOf("ハナコ", "写真を載せました", 130, true), listOf(me.nickname, me.comment, me.points, me.photo != null))
    }

    @Test
    fun profileInputRules() {
        val me = registeredUser()
        val profile = openByJs(1)
        val name = profile.findViewById<EditText>(R.id.etNicknameSfpf)
        val comment = profile.findViewById<EditText>(R.id.etCommentSfpf)
        // One case per rule: a single space counts as a blank nickname, 11 characters break the 10
        // limit, a space counts as a blank comment, and 151 characters break the 150 limit.
        for ((input, message) in listOf(
            (" " to "よろしく") to "ニックネームを入力してください",
            ("あ".repeat(11) to "よろしく") to "ニックネームは10文字以内で指定してください",
            ("テスト" to " ") to "自己紹介を入力してください",
            ("テスト" to "あ".repeat(151)) to "自己紹介は150文字以内で指定してください")) {
            name.setText(input.first)
            comment.setText(input.second)
            profile.findViewById<View>(R.id.btUpdateSfpf).performClick()
            idleUntil { dialogMessage(profile) == message }
        }
        // None of the rejected inputs reaches the server; the user keeps the original nickname and
        // comment.
        assertEquals("テスト" to "よろしく", me.nickname to me.comment)

        // A quick double tap on a valid profile shows one loading dialog and saves it.
        comment.setText("またね")
        // Two clicks in a row; only the save of the new comment is checked.
        repeat(2) { profile.findViewById<View>(R.id.btUpdateSfpf).performClick() }
        idleUntil { me.comment == "またね" }
    }

    @Test
    fun appealItemsCompleteWithBonus() {
        val me = registeredUser()
        val appeal = openByJs(2)
        val list = appeal.findViewById<ListView>(R.id.lvBodyApal)
        // Waits until all four item rows are laid out before setting each one to position 2.
        idleUntil { list.childCount == 4 }
        for (i in 0 until 4) list.getChildAt(i).findViewById<Spinner>(R.id.spItemApel).setSelection(2)
        idleFor(100)
        appeal.findViewById<View>(R.id.btSettingApel).performClick()
        idleUntil { dialogMessage(appeal, R.string.dlg_tag_image, R.id.tvMsgImgDlg) != null }
        assertEquals("無料ポイントGET!\n50ポイントを追加しました。", dialogMessage(appeal, R.string.dlg_tag_image, R.id.tvMsgImgDlg))
        // Position 2 on item i is stored as i*100+2; for example, item 3 gets 302. Setting all
        // four items earns the 50-point bonus.
        assertEquals(mapOf(1 to 102, 2 to 202, 3 to 302, 4 to 402), me.appeal.toMap())
    }

    @Test
    fun rankShowsStepsAndLikes() {
        val me = registeredUser()
        (2L..4L).forEach { server.state.likes += stubs.server.Like(it, me.id, server.state.now(), it) }
        val rank = openByJs(3)
        idleUntil { text(rank, R.id.tvCurrentFavRank) == "3" }
        // both images, scaled to their laid-out views
        val images = listOf(R.id.ivMyselfRank, R.id.ivDescRank).map { rank.findViewById<ImageView>(it) }
        idleUntil { images.all { it.drawable != null } }
        // Each image must be shown and scaled to its view's laid-out width, not to a zero or
        // default width.
        assertTrue(images.all { it.isShown && it.width > 0 && (it.drawable as BitmapDrawable).bitmap.width == it.width })
        assertEquals(listOf("ビギナー", "0", "レギュラー", "3", "スター", "10"),
            listOf(R.id.tvLowLabelRank, R.id.tvLowFavRank, R.id.tvMidLabelRank, R.id.tvMidFavRank,
                R.id.tvHighLabelRank, R.id.tvHighFavRank).map { text(rank, it) })
    }

    @Test
    fun ticketsCountAndRows() {
        val me = registeredUser()
        val later = server.state.now().plusDays(3)
        server.state.tickets += stubs.server.Ticket(me.id, 2, 3, 2, later)
        server.state.tickets += stubs.server.Ticket(me.id, 3, 1, 1, later)
        val ticket = openByJs(4)
        // Two tickets are on the server, so the count line reports 2.
        idleUntil { text(ticket, R.id.tvCountTicket) == "現在有効中のアイテムが2件あります。" }
        val row = ticket.findViewById<ListView>(R.id.lvBelongTicket).getChildAt(0)
        // Row 0 shows the ticket's name and its remaining uses, 2.
        assertEquals(listOf("チャット送信3回分 無料", "残り：2"), listOf(R.id.tvNameTicket, R.id.tvRemainTicket)
            .map { row.findViewById<TextView>(it).text.toString() })
    }
}
