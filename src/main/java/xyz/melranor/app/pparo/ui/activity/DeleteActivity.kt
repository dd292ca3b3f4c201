/*
 * Shows the account deletion screen, whose mail button leads the user to request deletion by
 * email. Tapping the button opens a guidance dialog that cannot be dismissed by cancelling and
 * that has this activity as its listener, so `onPositiveClicked` is where the request mail is
 * built. The mail body carries the user's ID and nickname from `myApp.mySelf`. If no app can
 * handle the `mailto:` intent, an error dialog is shown instead of launching anything.
 */
package xyz.melranor.app.pparo.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.GeneralDialog

class DeleteActivity : ActivityBase(), GeneralDialog.DialogCallbackListener {
    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackDel) }
    private val btMail: Button by lazy { findViewById<Button>(R.id.btMailDel) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete)

        ibBack.setOnClickListener(this)
        btMail.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, not just on creation, so `topActivity` points back to this screen
        // after the user returns from the mail app.
        myApp.topActivity = this

        if (isOffline()) showOffline()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackDel -> close(true)
            R.id.btMailDel -> {
                // authority[1] is the domain part of the contact address
                val authority = "info@app.example".split("@")
                GeneralDialog().apply {
                    setDialogParams(
                        GeneralDialogData(
                            "メール受信設定",
                            "info@app.example" + "からのメールが受信できるように、ドメイン指定受信で「${authority[1]}」を許可するように設定してください",
                            R.color.text_general,
                            this@DeleteActivity.getString(R.string.dlg_btn_ok)
                        )
                    )
                    // With cancelling disabled, the user has to press the OK button, which leads
                    // to `onPositiveClicked` through `myListener`.
                    isCancelable = false
                    myListener = this@DeleteActivity
                }.show(supportFragmentManager, getString(R.string.dlg_tag_general))
            }
        }
    }

    override fun onPositiveClicked() {
        // `trimMargin` strips each line up to and including the leading `|`, so the body starts
        // directly with the `・` lines and keeps the blank line before the note.
        val body = """
            |・ユーザーID：${myApp.mySelf.id}
            |・登録時のニックネーム：${myApp.mySelf.name}
            |
            |※ユーザーIDとニックネームが一致しないとアカウントの削除ができませんのでお間違えのないようお願いいたします。
        """.trimMargin()

        // `ACTION_SENDTO` with a bare `mailto:` URI limits the handlers to mail apps, and the
        // recipient goes in `EXTRA_EMAIL` rather than in the URI.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("info@app.example"))
            putExtra(Intent.EXTRA_SUBJECT, "アカウント削除申請")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // A null result means no installed activity handles the intent; calling `startActivity`
        // without this check could throw instead of showing the error dialog.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        else GeneralDialog().apply {
            setDialogParams(
                GeneralDialogData(
                    "起動エラー",
                    "起動可能なメーラーが見つかりません",
                    R.color.text_caution,
                    this@DeleteActivity.getString(R.string.dlg_btn_ok)
                )
            )
        }.show(supportFragmentManager, getString(R.string.dlg_tag_general))
    }

}
