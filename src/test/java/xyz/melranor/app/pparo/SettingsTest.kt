/*
 * Tests the per-user settings screen (block switch and report form), the block list with paging
 * and release, and the chat push switch. dialog reads the header and message of the DialogFragment
 * found under a tag, and returns null while none is shown. idleLoaded waits until the progress
 * dialog's tag is gone. Each test checks the stub server's block, report or user records after
 * driving the screen.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.melranor.app.pparo.ui.activity.BlockActivity
import xyz.melranor.app.pparo.ui.activity.BrowseProfileActivity
import xyz.melranor.app.pparo.ui.activity.FunctionActivity
import xyz.melranor.app.pparo.ui.activity.PersonalSettingActivity

class SettingsTest : AppTestBase() {

    /** Header and message of the dialog shown last under [tag]. */
    private fun dialog(act: AppCompatActivity, tag: Int = R.string.dlg_tag_general, header: Int = R.id.tvHeaderGenDlg,
                       msg: Int = R.id.tvMsgGenDlg): Pair<String, String>? =
        (act.supportFragmentManager.findFragmentByTag(act.getString(tag)) as? DialogFragment)?.dialog?.let {
            // Returns null until the dialog exists, so idleUntil { dialog(...) != null } waits for
            // it to appear.
            it.findViewById<TextView>(header).text.toString() to it.findViewById<TextView>(msg).text.toString()
        }

    private fun idleLoaded(act: AppCompatActivity) =
        idleUntil { act.supportFragmentManager.findFragmentByTag(act.getString(R.string.dlg_tag_progress)) == null }

    private fun personalSetting(targetId: Long, name: String) = launch(PersonalSettingActivity::class.java,
        Intent(app, PersonalSettingActivity::class.java).putExtra(app.getString(R.string.intent_target_id), targetId)
            .putExtra(app.getString(R.string.intent_target_name), name)).also { idleLoaded(it) }

    @Test
    fun blockAndUnblockFromProfile() {
        val me = registeredUser()
        val profile = launch(BrowseProfileActivity::class.java, Intent(app, BrowseProfileActivity::class.java)
            .putExtra(app.getString(R.string.intent_target_id), 2L))
        // The header shows user 2's nickname once the profile has loaded.
        idleUntil { profile.findViewById<TextView>(R.id.tvHeaderBwPf).text == "さくら" }
        profile.findViewById<View>(R.id.ibForwardBwPf).performClick()
        // Settings are opened for a result, so the block can be passed back to the profile.
        val forResult = shadowOf(profile).nextStartedActivityForResult
        val setting = Robolectric.buildActivity(PersonalSettingActivity::class.java, forResult.intent).setup().get()
        idleLoaded(setting)
        val switch = setting.findViewById<SwitchCompat>(R.id.tsBlockPnSt)
        switch.performClick()
        idleUntil { dialog(setting) != null }
        assertEquals("ユーザーブロック" to "さくらをブロックしました", dialog(setting))
        assertTrue(switch.isChecked)
        // Exactly one block record, with the current user as owner and user 2 as target.
        assertEquals(me.id to 2L, server.state.blocks.single().let { it.owner to it.target })

        setting.findViewById<View>(R.id.ibBackPnSt).performClick()
        val back = shadowOf(setting)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        // Back returns RESULT_OK with intent_is_block true; the false default makes sure the extra
        // is really set.
        assertTrue(back.resultIntent.getBooleanExtra(app.getString(R.string.intent_is_block), false))
        // The profile passes the block up and closes.
        shadowOf(profile).receiveResult(forResult.intent, back.resultCode, back.resultIntent)
        // The profile then finishes with RESULT_OK of its own, passing the block on.
        assertTrue(profile.isFinishing && shadowOf(profile).resultCode == Activity.RESULT_OK)

        // Unblocking from a fresh screen releases the block by target_id.
        val again = personalSetting(2L, "さくら")
        // A new screen reads the existing block and starts with the switch on.
        assertTrue(again.findViewById<SwitchCompat>(R.id.tsBlockPnSt).isChecked)
        again.findViewById<View>(R.id.tsBlockPnSt).performClick()
        idleUntil { dialog(again) != null }
        assertEquals("ユーザーブロック" to "さくらのブロックを解除しました", dialog(again))
        // Turning the switch off removes the block record from the server.
        assertTrue(server.state.blocks.isEmpty())
    }

    @Test
    fun reportUser() {
        registeredUser()
        val setting = personalSetting(3L, "ゆうき")
        val text = setting.findViewById<EditText>(R.id.etSnitchPnSt)
        text.setText("不適切なメッセージが届きました")
        setting.findViewById<View>(R.id.btSnitchPnSt).performClick()
        idleUntil { dialog(setting) != null }
        assertEquals("送信完了", dialog(setting)!!.first)
        // After a report is sent, the input field is emptied.
        assertEquals("", text.text.toString())
        val record = server.state.snitches.single()
        // The target id reaches the server as the string "3", next to the report text.
        assertEquals("3" to "不適切なメッセージが届きました", record.data["target_id"] to record.data["snitch_body"])
    }

    @Test
    fun reportInputRules() {
        registeredUser()
        val setting = personalSetting(3L, "ゆうき")
        val text = setting.findViewById<EditText>(R.id.etSnitchPnSt)
        // A blank report (one space) and one over 500 characters each show an input-error dialog,
        // and no report is recorded.
        for ((input, message) in listOf(" " to "通報内容を入力してください",
                "あ".repeat(501) to "通報内容は500文字以内で指定してください")) {
            text.setText(input)
            setting.findViewById<View>(R.id.btSnitchPnSt).performClick()
            idleUntil { dialog(setting)?.second == message }
            assertEquals("入力エラー", dialog(setting)!!.first)
        }
        assertTrue(server.state.snitches.isEmpty())
    }

    @Test
    fun blockListPagesAndReleases() {
        val me = registeredUser()
        // 25 blocked users with the same birthday and area as the current user. The first page
        // shows 20, the next brings the list to 25, and a further request gives the end toast.
        val targets = (1..25).map { i ->
            server.state.createUser("blocked-$i").apply {
                nickname = "ユーザー$i"; birthday = me.birthday; pref = me.pref; city = me.city; registered = true
            }.also { server.state.blocks += stubs.server.Block(server.state.nextId(), me.id, it.id, server.state.now()) }
        }
        val block = launch(BlockActivity::class.java)
        val list = block.findViewById<ListView>(R.id.lvBlockerBlock)
        idleUntil { list.adapter.count == 20 }
        // Scrolled to the last row: the next page, then the end of the list.
        scrollToEnd(list, block)
        idleUntil { list.adapter.count == 25 }
        scrollToEnd(list, block)
        idleUntil { lastToast() == "これ以上のブロックデータはありません" }

        list.setSelection(0)
        idleFor(100)
        val row = list.getChildAt(0)
        // The block created last (user 25) is listed first.
        assertEquals("ユーザー25", row.findViewById<TextView>(R.id.tvNameBlock).text.toString())
        row.findViewById<View>(R.id.tvReleaseBlock).performClick()
        idleUntil { dialog(block, R.string.dlg_tag_confirm, R.id.tvHeaderCnfDlg, R.id.tvMsgCnfDlg) != null }
        // The release button only opens a confirm dialog; no block is removed until it is
        // accepted.
        assertEquals(25, server.state.blocks.size)
        (block.supportFragmentManager.findFragmentByTag(block.getString(R.string.dlg_tag_confirm)) as DialogFragment)
            .dialog!!.findViewById<View>(R.id.btAcceptCnfDlg).performClick()
        idleUntil { list.adapter.count == 24 }
        assertEquals("解除しました", lastToast())
        // Accepting removes just that block: 24 records, none for user 25, and 24 rows in the
        // list.
        assertTrue(server.state.blocks.size == 24 && server.state.blocks.none { it.target == targets.last().id })
    }

    @Test
    fun chatPushSwitch() {
        val me = registeredUser()
        // With push turned off on the server, the switch opens unchecked. A click turns it on both
        // on the server and in the description text.
        me.msgPushActive = false
        val function = launch(FunctionActivity::class.java)
        val switch = function.findViewById<SwitchCompat>(R.id.tsMsgPushFunc)
        assertFalse(switch.isChecked)
        switch.performClick()
        idleUntil { dialog(function) != null }
        assertEquals("チャットPUSH通知" to "有効にしました", dialog(function))
        assertTrue(me.msgPushActive)
        assertTrue(switch.isChecked)
        assertEquals("メッセージ受信時のPUSH通知：ON", function.findViewById<TextView>(R.id.tvMsgPushDescFunc).text.toString())
    }
}
