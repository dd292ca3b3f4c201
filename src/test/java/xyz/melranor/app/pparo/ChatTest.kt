/*
 * Drives the Chat tab's partner list and the conversation screen against the stub server, seeding
 * messages, points and picked images through server.state and the content resolver shadow. Screens
 * are started with Robolectric controllers, and dialogs are answered by finding their fragment by
 * tag and tapping a button. The tests poll with idleUntil because server replies arrive on the
 * main looper. The texts and shown helpers read only what is visible on screen, not the adapter's
 * whole data.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import stubs.server.Images
import stubs.server.ServerState
import xyz.melranor.app.pparo.ui.activity.BrowseImageActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MessageActivity
import xyz.melranor.app.pparo.ui.activity.PurchaseActivity
import java.io.ByteArrayInputStream
import java.io.File

/** The Chat tab's partner list and a conversation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppTestBase() {

    /**
     * setup() runs create, start, resume and visible. The controller is returned so a test can
     * later pause, stop or resume the screen.
     */
    private fun chat(target: Long) = Robolectric.buildActivity(MessageActivity::class.java,
        Intent(app, MessageActivity::class.java).putExtra(app.getString(R.string.intent_target_id), target)).setup()

    /** The texts on screen under [v]. */
    private fun texts(v: View): List<String> = when {
        // Children are walked depth first, so texts come in layout order; Buttons and EditTexts
        // are TextViews and count too.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Hidden views are skipped, so labels a row hides for its state do not appear.
        v is TextView && v.isShown -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Looks only at the rows the ListView currently has as children, top to bottom, not at every
     * adapter item.
     */
    private fun ListView.shown(id: Int): List<View> =
        (0 until childCount).map { getChildAt(it).findViewById<View>(id) }.filter { it.isShown }

    /** Clicks [buttonId] in the dialog shown under [tag]; returns the dialog's texts. */
    private fun answer(act: FragmentActivity, tag: Int, buttonId: Int): List<String> {
        // The dialog fragment is added after the click, so this waits for it; idleUntil fails
        // after ten seconds.
        idleUntil { act.supportFragmentManager.findFragmentByTag(act.getString(tag)) != null }
        val root = (act.supportFragmentManager.findFragmentByTag(act.getString(tag)) as DialogFragment).dialog!!.window!!.decorView
        // The texts are read before the click, because the button closes the dialog.
        val shown = texts(root)
        root.findViewById<Button>(buttonId).performClick()
        idleFor(10)
        return shown
    }

    private fun confirm(act: FragmentActivity) = answer(act, R.string.dlg_tag_confirm, R.id.btAcceptCnfDlg)
    private fun general(act: FragmentActivity) = answer(act, R.string.dlg_tag_general, R.id.btAcptGenDlg)

    /**
     * Takes the next queued started Activity off the shadow, so a second call sees the one after
     * it; returns null when none is queued.
     */
    private fun started(act: Activity) = shadowOf(act).nextStartedActivity?.component?.className

    /**
     * The partner with the latest message is listed first. Partner 2's incoming message was added
     * after the one sent to 3, so row 0 is partner 2, and its single unread message gives the only
     * unread badge, "1".
     */
    @Test
    fun partnerListShowsUnreadOpensChatAndTakesDifferenceOnResume() {
        val me = registeredUser()
        val st = server.state
        st.message(me.id, 3, "大阪はどうですか")
        st.message(2, me.id, "はじめまして")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.ibChatMain).performClick()
        idleUntil { main.get().findViewById<ListView>(R.id.lvBodyMsgList)?.shown(R.id.tvNameMsgList)?.size == 2 }
        val lv = main.get().findViewById<ListView>(R.id.lvBodyMsgList)
        assertEquals(listOf("さくら", "ゆうき"), lv.shown(R.id.tvNameMsgList).map { (it as TextView).text.toString() })
        assertEquals(listOf("1"), lv.shown(R.id.tvUnreadMsgList).map { (it as TextView).text.toString() })
        assertTrue(texts(lv).contains("はじめまして"))

        // Tapping row 0 opens MessageActivity with that row's partner, 2, as the target id extra.
        lv.performItemClick(lv.getChildAt(0), 0, 0)
        val open = shadowOf(main.get()).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, open.component?.className)
        assertEquals(2L, open.getLongExtra(app.getString(R.string.intent_target_id), 0))

        // A message from a new partner arrives while the list is open. Pausing and resuming makes
        // the screen fetch the difference, which inserts that partner at the top.
        st.message(4, me.id, "横浜からです")
        main.pause().resume()
        idleUntil { lv.shown(R.id.tvNameMsgList).size == 3 }
        assertEquals("あおい", (lv.shown(R.id.tvNameMsgList)[0] as TextView).text)
        assertTrue(lv.shown(R.id.tvUnreadMsgList).isNotEmpty())
    }

    /**
     * Opening a conversation loads its log, shows read and unread marks on the user's own
     * messages, marks incoming ones read on the server, and fetches the photo separately.
     */
    @Test
    fun conversationShowsLogReadMarksDelayedImageAndReloadsOnPull() {
        val me = registeredUser()
        val st = server.state
        val read = st.message(me.id, 2, "元気？").apply { this.read = true }
        st.message(me.id, 2, "まだかな")
        st.message(2, me.id, "こんにちは")
        val photo = st.photoMessage(2, me.id)
        val act = chat(2).get()
        val lv = act.findViewById<ListView>(R.id.lvBodyMsg)
        // Waits for both of the user's own messages, one flagged read and one not, so both marks
        // are on screen.
        idleUntil { texts(lv).containsAll(listOf("元気？", "まだかな", "こんにちは", "既読", "未読")) }
        assertEquals("さくら", act.tvHeader.text.toString())
        assertTrue(texts(lv).contains(read.time.format(ServerState.timeFmt)))
        // Opening the conversation has marked every incoming message read on the server.
        assertTrue(st.messages.filter { it.to == me.id }.all { it.read })
        // the delayed image comes from /message/logImage once the adapter asks its listener
        idleUntil { act.adapter.myList.first { it.id == photo.id }.data.second != null }
        idleUntil { lv.shown(R.id.ivTargetPhotoMsg).any { (it as ImageView).drawable != null } }

        // This message is added after the first load, so it shows only after the pull below
        // fetches again.
        st.message(2, me.id, "追伸です")
        // pull up at the end of the list (the newest message)
        val sr = act.findViewById<SwipyRefreshLayout>(R.id.srReloadMsg)
        // A synthetic drag: press 10 px above the bottom, move up in 20 px steps to 360 px over
        // 400 ms, then release. Moving up from the bottom is the pull at the list's end.
        val t = SystemClock.uptimeMillis()
        val x = sr.width / 2f
        val bottom = sr.height - 10
        sr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom.toFloat(), 0))
        for (d in 20..360 step 20) sr.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, bottom - d.toFloat(), 0))
        sr.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, bottom - 360f, 0))
        // The layout is refreshing as soon as the finger lifts; the reload itself waits for the
        // animation end below.
        assertTrue(sr.isRefreshing)
        // swipy reports the pull when its spinner's view animation ends, which happens in a drawn
        // frame; Robolectric draws none, so that end is delivered here
        val spinner = (0 until sr.childCount).map { sr.getChildAt(it) }.first { it !is ListView }
        // onAnimationEnd is protected on View, so it is reached by reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        idleUntil { texts(lv).contains("追伸です") && !sr.isRefreshing }
    }

    /**
     * A text is sent only after the confirm dialog, and the field clears on confirm. With no
     * points left, the shortage dialog leads to the purchase screen and nothing more is stored.
     */
    @Test
    fun textMessageIsSentAfterConfirmAndAnswered() {
        val me = registeredUser()
        val act = chat(2).get()
        // The send is tried only once the first load has finished.
        idleUntil { !act.isMsgLoading }
        act.findViewById<EditText>(R.id.etTextMsg).setText("週末ひまですか？")
        act.findViewById<View>(R.id.ibSendMsg).performClick()
        assertTrue(confirm(act).contains("メッセージ送信"))
        // The field is already empty right after confirming, before the server replies.
        assertEquals("", act.findViewById<EditText>(R.id.etTextMsg).text.toString())
        val lv = act.findViewById<ListView>(R.id.lvBodyMsg)
        idleUntil { texts(lv).contains("週末ひまですか？") && lv.shown(R.id.tvTargetTextMsg).isNotEmpty() }
        assertEquals("送信しました", lastToast())
        assertEquals("週末ひまですか？", server.state.messages.single { it.from == me.id }.text)

        // no points left: the shortage dialog leads to the purchase screen
        me.points = 0
        act.findViewById<EditText>(R.id.etTextMsg).setText("もう一通")
        act.findViewById<View>(R.id.ibSendMsg).performClick()
        confirm(act)
        assertTrue(general(act).contains("送信に必要なポイントが不足しています"))
        assertEquals(PurchaseActivity::class.java.name, started(act))
        // There is still one message, because the refused send stored nothing.
        assertEquals(1, server.state.messages.count { it.from == me.id })
    }

    /**
     * A blank text and an over-long one are each refused with an input-error dialog, before any
     * confirm and before anything reaches the server.
     */
    @Test
    fun textInputRules() {
        registeredUser()
        val controller = chat(2)
        val act = controller.get()
        idleUntil { !act.isMsgLoading }
        val et = act.findViewById<EditText>(R.id.etTextMsg)
        // Two spaces get the empty-text error rather than being sent; 151 characters is one past
        // the 150 the error message names.
        for ((text, error) in listOf("  " to "送信メッセージを入力してください",
                "あ".repeat(151) to "送信メッセージは150文字以内で指定してください")) {
            et.setText(text)
            act.findViewById<View>(R.id.ibSendMsg).performClick()
            assertTrue(general(act).containsAll(listOf("入力エラー", error)))
        }
        // a refused text asks for no confirm on return
        controller.pause().resume()
        idleFor(100)
        assertEquals(null, act.supportFragmentManager.findFragmentByTag(act.getString(R.string.dlg_tag_confirm)))
        assertTrue(server.state.messages.isEmpty())
    }

    @Test
    fun photoMessageIsResizedRotatedAndSentAsJpeg() {
        val me = registeredUser()
        // a 400x200 JPEG taken with the phone turned (EXIF: rotate 90)
        val file = File.createTempFile("pick", ".jpg")
        file.outputStream().use { out ->
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        // Only the EXIF tag says to rotate; the stored pixels stay landscape.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val uri = Uri.parse("content://xyz.melranor.test/pick.jpg")
        val jpeg = file.readBytes()
        // The shadow resolver serves these JPEG bytes for the content URI, so the app can open it
        // as the picked file.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }

        val ctl = chat(2)
        val act = ctl.get()
        idleUntil { !act.isMsgLoading }
        act.findViewById<View>(R.id.ibImageMsg).performClick()
        // The image button starts a chooser for a result.
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        // The screen is paused and stopped before the result arrives and restarted after, as when
        // the picker covers it.
        ctl.pause().stop()
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        ctl.start().resume()
        assertTrue(confirm(act).contains("メッセージ写真送信"))
        idleUntil { server.state.messages.any { it.from == me.id } }
        val sent = server.state.messages.first { it.from == me.id }
        val img = Images.decode(sent.image!!)!!
        // Rotating by 90 turns 400x200 into 200x400, and the sent image keeps that 1:2 shape at
        // 640x1280, a factor of 3.2.
        assertEquals(listOf(640, 1280), listOf(img.width, img.height))
        // A JPEG starts with the bytes FF D8, so this shows the image was sent as JPEG.
        assertTrue(java.util.Base64.getDecoder().decode(sent.image).let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })
    }

    /**
     * With no points, the unlock confirm ends in the shortage dialog and the purchase screen. With
     * 100 points, the unlock costs 20, and the photo then opens BrowseImageActivity.
     */
    @Test
    fun photoUnlockSpendsPointsThenOpensBrowseImage() {
        val me = registeredUser(points = 0)
        val photo = server.state.photoMessage(2, me.id)
        val act = chat(2).get()
        val lv = act.findViewById<ListView>(R.id.lvBodyMsg)
        // Waits until a shown photo view carries a tag before tapping it.
        idleUntil { lv.shown(R.id.ivTargetPhotoMsg).any { it.tag != null } }
        lv.shown(R.id.ivTargetPhotoMsg).first().performClick()
        assertTrue(confirm(act).contains("メッセージ写真閲覧"))
        assertTrue(general(act).contains("閲覧に必要なポイントが不足しています"))
        assertEquals(PurchaseActivity::class.java.name, started(act))

        // Points are raised on the server's User, so the next unlock succeeds.
        me.points = 100
        idleUntil { lv.shown(R.id.ivTargetPhotoMsg).any { it.tag != null } }
        lv.shown(R.id.ivTargetPhotoMsg).first().performClick()
        confirm(act)
        // Waits for the toast, the row turning browsable and the reload ending, whichever order
        // they come in.
        idleUntil { lastToast() == "閲覧可能にしました" && act.adapter.myList.single().isBrowsable && !act.isMsgLoading }
        // This is the 100 points before the unlock, less the 20 it cost.
        assertEquals(80, me.points)
        idleUntil { lv.shown(R.id.ivTargetPhotoMsg).any { it.tag != null } }
        lv.shown(R.id.ivTargetPhotoMsg).first().performClick()
        val browse = shadowOf(act).nextStartedActivity
        assertEquals(BrowseImageActivity::class.java.name, browse.component?.className)
        // The message id travels as the intent_msg_id extra.
        assertEquals(photo.id, browse.getLongExtra(app.getString(R.string.intent_msg_id), 0))
        // the image is scaled once laid out
        val image = launchLoadedBeforeLayout(BrowseImageActivity::class.java, browse).findViewById<ImageView>(R.id.ivTargetBwIg)
        idleUntil { image.drawable != null }
        // The bitmap is scaled to the view's width.
        assertEquals(image.width, (image.drawable as BitmapDrawable).bitmap.width)
    }
}
