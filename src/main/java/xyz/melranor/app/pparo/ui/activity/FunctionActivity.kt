/*
 * Shows the function settings screen: a switch for chat push notifications and a link to the model
 * change screen. The switch does not keep its own state. Each tap either posts the switch's new
 * value through `FunctionClient` or is rolled back when offline. After the server answers,
 * `setMsgPush` redraws the switch and its description from `myApp.mySelf.msgPush`, so that stored
 * value is what the screen shows. `clientBase` must be assigned in `onCreate` before `client` is
 * read.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.FunctionClient
import xyz.melranor.app.pparo.open
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog

class FunctionActivity : ActivityBase() {
    /**
     * Used for both a server response rejected by `isResponseNormal` and a transport failure, so
     * the user sees the same message either way.
     */
    private val msgPushError = "チャットPUSH通知を切り替えられません"

    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackFunc) }
    private val tsMsgPush: SwitchCompat by lazy { findViewById<SwitchCompat>(R.id.tsMsgPushFunc) }
    private val tvMsgPushDesc: TextView by lazy { findViewById<TextView>(R.id.tvMsgPushDescFunc) }
    private val tvMdlChgName: TextView by lazy { findViewById<TextView>(R.id.tvMdlChgNameFunc) }

    /**
     * Casts on every read, so it only works once `onCreate` has stored a `FunctionClient` in
     * `clientBase`.
     */
    private val client get() = clientBase as FunctionClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_function)

        clientBase = FunctionClient(myApp)
        // Runs before the listeners are attached, so the switch opens showing the stored setting
        // rather than the layout default.
        setMsgPush()
        ibBack.setOnClickListener(this)
        tvMdlChgName.setOnClickListener(this)
        tsMsgPush.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this
        if (isOffline()) showOffline()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackFunc -> close(true)

            R.id.tvMdlChgNameFunc ->
                open(Intent(this, ModelChangeActivity::class.java), true, false)

            R.id.tsMsgPushFunc -> {
                // By the time this runs, the tap has already flipped `isChecked`. Calling
                // `setMsgPush` undoes the flip: a stored true that was tapped to false is set back
                // to true.
                if (isOffline()) {
                    setMsgPush()
                    showOffline()
                } else {
                    showLoading()
                    // Sends the flipped `isChecked` value, that is, the state the user asked for,
                    // not the stored one.
                    client.pathMsgPush.httpPost(
                        client.getMsgPushParams(tsMsgPush.isChecked)
                    ).responseJson { _, _, result ->
                        when (result) {
                            is Result.Success -> if (isResponseNormal(
                                    result.value.obj(),
                                    msgPushError
                                )
                            ) GeneralDialog().apply {
                                // The message is built from `mySelf.msgPush` rather than from the
                                // switch: true gives 有効にしました and false gives 無効にしました.
                                setDialogParams(
                                    GeneralDialogData(
                                        this@FunctionActivity.getString(R.string.txt_msg_push_func),
                                        (if (this@FunctionActivity.myApp.mySelf.msgPush) "有効" else "無効") + "にしました",
                                        R.color.text_general,
                                        this@FunctionActivity.getString(R.string.dlg_btn_ok)
                                    )
                                )
                            }.show(supportFragmentManager, getString(R.string.dlg_tag_general))

                            is Result.Failure -> showServerError(msgPushError)
                        }
                        // Runs after both the success and the failure branch, so the loading
                        // indicator is closed whatever the result.
                        loading.dismiss()
                        // Redraws the switch from `mySelf.msgPush`. If the stored value did not
                        // change, for example after a failure, the switch goes back to its state
                        // before the tap.
                        setMsgPush()
                    }
                }
            }

            else -> super.onClick(v)
        }
    }

    /**
     * Fills the `txt_msg_push_desc` format string with "ON" or "OFF", and sets the switch, both
     * from the stored `msgPush` flag.
     */
    private fun setMsgPush() {
        tsMsgPush.isChecked = myApp.mySelf.msgPush
        tvMsgPushDesc.text =
            String.format(
                getString(R.string.txt_msg_push_desc),
                if (myApp.mySelf.msgPush) "ON" else "OFF"
            )
    }
}
