/*
 * Shows the per-user settings for one target user: it loads that user's block state, lets the
 * block be switched on or off, and sends a report text about them. Each server call is a Fuel POST
 * whose JSON is checked with isResponseNormal and then parsed by PersonalSettingClient. The shared
 * flag isBlock holds the block state. setBlock copies it to the switch and its description after
 * each block-related response, whether the call succeeded or failed. Both back paths call
 * setFinish before close, so the caller always gets the final isBlock value.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.PersonalSettingClient
import xyz.melranor.app.pparo.showToast
import xyz.melranor.app.pparo.ui.base.ActivityBase

class PersonalSettingActivity : ActivityBase() {
    private val loadError = "個人設定を読み込めません"
    private val blockError = "ブロックを設定できません"
    private val snitchError = "通報を送信できません"

    /**
     * The cast only holds once onCreate has assigned a PersonalSettingClient to clientBase, so no
     * handler may use client before that point.
     */
    private val client get() = clientBase as PersonalSettingClient
    /**
     * target and name are read once in onCreate. isBlock stays false until a load or toggle
     * response is accepted.
     */
    private var target = 0L
    private var isBlock = false
    private var name = ""

    private val clRoot by lazy { findViewById<ConstraintLayout>(R.id.clRootPnSt) }
    private val tvHeader by lazy { findViewById<TextView>(R.id.tvHeaderPnSt) }
    private val ibBack by lazy { findViewById<ImageButton>(R.id.ibBackPnSt) }
    private val tsBlock by lazy { findViewById<SwitchCompat>(R.id.tsBlockPnSt) }
    private val tvBlockDesc by lazy { findViewById<TextView>(R.id.tvBlockDescPnSt) }
    private val etSnitch by lazy { findViewById<EditText>(R.id.etSnitchPnSt) }
    private val btSnitch by lazy { findViewById<Button>(R.id.btSnitchPnSt) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_setting)
        clientBase = PersonalSettingClient(myApp)

        ibBack.setOnClickListener(this)
        tsBlock.setOnClickListener(this)
        btSnitch.setOnClickListener(this)
        clRoot.setOnTouchListener(this)
        arrKeyboards.add(R.id.etSnitchPnSt)
        etSnitch.onFocusChangeListener = this

        target = getTargetId()
        name = getTargetName()
        tvHeader.text = name

        // When offline nothing is loaded and setBlock is never called, so the switch and
        // description keep their layout defaults.
        if(!isOffline()) {
            showLoading()
            client.pathDefault
                .httpPost(client.getDefaultParams(target))
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val json = result.value.obj()
                            if (isResponseNormal(json, loadError)) {
                                // isBlock changes only on a normal response. After a failure it
                                // keeps its earlier value.
                                isBlock = client.parsePersonalSetting(json)
                            }
                        }

                        is Result.Failure -> showServerError(loadError)
                    }
                    // This runs after both the success and failure branches, so the switch always
                    // ends up matching isBlock.
                    setBlock()
                    loading.dismiss()
                }
        }

        // The system back gesture follows the same path as ibBack, so the result intent is set
        // either way.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setFinish()
                close(true)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this
        if(isOffline()) showOffline()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackPnSt -> {
                setFinish()
                close(true)
            }
            // A tap flips the SwitchCompat's checked state at once. The setBlock in the callback
            // then resets it to isBlock, so a failed request moves the switch back.
            R.id.tsBlockPnSt -> {
                if(isOffline()) {
                    showOffline()
                    return
                }

                // The endpoint depends on the current state: if isBlock is true the block is
                // released, and if it is false the block is added.
                val path = if(isBlock) client.pathReleaseBlock else client.pathAddBlock
                showLoading()
                path.httpPost(client.getBlockParams(target))
                    .responseJson { _, _, result ->
                        when (result) {
                            is Result.Success -> {
                                val json = result.value.obj()
                                if (isResponseNormal(json, blockError)) {
                                    // The flip happens only after the server accepts the change.
                                    // For example, false leads to the add path, and a normal
                                    // response turns it to true.
                                    isBlock = !isBlock
                                    val message = "$name${if(isBlock) "をブロックしました" else "のブロックを解除しました"}"
                                    val ok = getString(R.string.dlg_btn_ok)
                                    val data = GeneralDialogData("ユーザーブロック", message, R.color.text_general, ok)
                                    showGeneralDialog(data)
                                }
                            }

                            is Result.Failure -> showServerError(blockError)
                        }
                        setBlock()
                        loading.dismiss()
                    }
            }
            R.id.btSnitchPnSt -> {
                if(isOffline()) {
                    showOffline()
                    return
                }
                val ok = getString(R.string.dlg_btn_ok)
                // One dialog object serves both validation errors. Its message is filled in before
                // it is shown, and in those cases no request is sent.
                val data = GeneralDialogData("入力エラー", "", R.color.text_caution, ok)
                val text = etSnitch.text.toString()
                if(text.isBlank()) {
                    data.message = "通報内容を入力してください"
                    showGeneralDialog(data)
                } else if(text.length > client.system.snitchLength) {
                    data.message = "通報内容は${client.system.snitchLength}文字以内で指定してください"
                    showGeneralDialog(data)
                } else {
                    showLoading()
                    client.pathSnitch
                        .httpPost(client.getSnitchParams(target, text))
                        .responseJson { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    val json = result.value.obj()
                                    if (isResponseNormal(json, snitchError)) {
                                        // parseReport fills client.report. A non-blank value is
                                        // shown as a toast, and the typed text is kept.
                                        client.parseReport(json)
                                        // An empty report means the submission was accepted
                                        if(client.report.isBlank()) {
                                            etSnitch.text.clear()
                                            val message = "通報内容を送信しました。\nご協力ありがとうございます。"
                                            val ok = getString(R.string.dlg_btn_ok)
                                            val data = GeneralDialogData("送信完了", message, R.color.text_general, ok)
                                            showGeneralDialog(data)
                                        } else {
                                            showToast(client.report)
                                        }
                                    }
                                }

                                is Result.Failure -> showServerError(snitchError)
                            }
                            // Reporting does not touch the block state, so setBlock is not called
                            // here.
                            loading.dismiss()
                        }
                }
            }
        }
    }

    private fun setBlock() {
        tsBlock.isChecked = isBlock
        // One of two phrases, chosen by isBlock, is placed into the string resource template.
        tvBlockDesc.text = String.format(getString(R.string.txt_block_personal_setting), if(isBlock) "はブロック中です" else "をブロックします")
    }

    private fun setFinish() {
        // The result is always RESULT_OK, even when the block state was never changed.
        val intent = Intent()
        .putExtra(getString(R.string.intent_is_block), isBlock)
        setResult(RESULT_OK, intent)
    }
}
