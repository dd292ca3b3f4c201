/*
 * Lets the user send an inquiry text to the API server. On each resume it POSTs to the default
 * path and checks the response. The send button checks the body locally: it must not be blank and
 * must fit client.system.informationMsgLength. Only then does it POST the body to the contact
 * path. The loading indicator is shown before each request and dismissed in its callback, whether
 * the request succeeds or fails.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.net.ContactClient
import xyz.melranor.app.pparo.ui.base.ActivityBase

class ContactActivity : ActivityBase() {

    /**
     * This is the error message passed on when the resume-time request fails; contactError is used
     * for the send request.
     */
    private val defaultError: String = "システムデータを取得できません"
    private val contactError: String = "お問い合わせを送信できません"
    /**
     * The getter casts clientBase on every access. If clientBase is replaced with anything other
     * than a ContactClient, a ClassCastException follows.
     */
    private val client: ContactClient get() = clientBase as ContactClient

    private val clRoot: ConstraintLayout by lazy { findViewById(R.id.clRootCnct) }
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackCnct) }
    private val etBody: EditText by lazy { findViewById(R.id.etBodyCnct) }
    private val btSend: Button by lazy { findViewById(R.id.btSendCnct) }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        // This must run before onResume, which reaches clientBase through the client getter.
        clientBase = ContactClient(myApp)

        ibBack.setOnClickListener(this)
        btSend.setOnClickListener(this)
        // Touches on the root and focus changes of the body field go to this activity's inherited
        // handlers, and the field's id is added to arrKeyboards for them.
        clRoot.setOnTouchListener(this)
        arrKeyboards.add(R.id.etBodyCnct)
        etBody.onFocusChangeListener = this
    }

    override fun onResume(){
        super.onResume()
        myApp.topActivity = this

        if (isOffline()) {
            showOffline()
            return
        }

        showLoading()
        client.pathDefault.httpPost(client.getDefaultParams())
            .responseJson { _, _, result ->
                when(result) {
                    is Result.Success -> isResponseNormal(result.value.obj(), defaultError)
                    is Result.Failure -> showServerError(defaultError)
                }
                // This sits after the when, so the indicator closes on both success and failure.
                loading.dismiss()
            }
    }

    override fun onClick(v: View?) { when(v?.id) {
        R.id.ibBackCnct -> close(true)
        R.id.btSendCnct -> {
            if (isOffline()) {
                showOffline()
            }
            else {
                val body = etBody.text.toString()
                // This catches an empty body and one made only of whitespace.
                if (body.isBlank()) {
                    showGeneralDialog(
                        GeneralDialogData(
                            title = "入力エラー",
                            message = "問い合わせ内容を入力してください",
                            messageColor = R.color.text_caution,
                            buttonText = getString(R.string.dlg_btn_ok)
                        )
                    )
                }
                else if(body.length > client.system.informationMsgLength) {
                    showGeneralDialog(
                        GeneralDialogData(
                            title = "入力エラー",
                            message = "問い合わせ内容は${client.system.informationMsgLength}文字以内で指定してください",
                            messageColor = R.color.text_caution,
                            buttonText = getString(R.string.dlg_btn_ok)
                        )
                    )
                }
                else {
                    showLoading()
                    // The body is sent exactly as typed, without trimming.
                    client.pathContact.httpPost(client.getContactParams(body))
                        .responseJson { _, _, result ->
                            when(result) {
                                is Result.Success -> {
                                    // The field is cleared and the confirmation shown only when
                                    // the response is judged normal. Otherwise nothing more
                                    // happens here, and the text stays for another try.
                                    if (isResponseNormal(result.value.obj(), contactError)) {
                                        etBody.editableText.clear()
                                        showGeneralDialog(
                                            GeneralDialogData(
                                                title = "問い合わせを受け付けました",
                                                message = "確認及び対応まで数日お時間をいただく場合がございます。\n予めご了承くださいませ。",
                                                messageColor = R.color.text_general,
                                                buttonText = getString(R.string.dlg_btn_ok)
                                            )
                                        )
                                    }
                                }
                                is Result.Failure -> showServerError(contactError)
                            }
                            // This dismiss runs on every outcome of the send request, closing the
                            // indicator shown just before the POST.
                            loading.dismiss()
                        }
                }
            }
        }
        else -> super.onClick(v)
    } }
}
