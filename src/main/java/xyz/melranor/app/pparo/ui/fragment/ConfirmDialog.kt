/*
 * Two-button confirmation dialog whose title, message, message color and button labels travel in
 * the fragment's arguments bundle. Callers set them with setDialogParams before showing the
 * dialog. onCreateDialog reads them back through getDialogParams, which falls back to empty texts,
 * the general text color and the OK and cancel string resources when no arguments exist.
 * configureDialogView fills the inflated layout and wires each button to dismiss the dialog, then
 * notify myListener. onStart sizes the window to 80% of the screen width.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.ConfirmDialogData
import xyz.melranor.app.pparo.ui.base.CallbackDialogBase

class ConfirmDialog : CallbackDialogBase<ConfirmDialog.DialogCallbackListener>() {

    /**
     * Bundle keys shared by setDialogParams and getDialogParams; both sides must use the same
     * keys.
     */
    private val fldTitle = "myTitle"
    private val fldMessage = "myMessage"
    private val fldMessageColor = "myMessageColor"
    private val fldAcceptText = "myAcceptText"
    private val fldDenyText = "myDenyText"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the base class's myContext and falls back to the application context when it is
        // null.
        val context = myContext ?: requireActivity().applicationContext
        val params = getDialogParams(context)
        val dlg = Dialog(context)

        // requestFeature must run before setContentView, which is why the content is set later in
        // this block.
        dlg.window?.let { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)

            val dialogView = requireActivity().layoutInflater.inflate(R.layout.confirm_dialog, null)
            // Android 11 未満、ステータスバーを非表示にするもの
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            dlg.setContentView(configureDialogView(dialogView, params))

            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return dlg
    }

    override fun onStart() {
        super.onStart()

        val dlg = this.dialog
        // For example, a screen 1080 pixels wide gives a dialog 864 pixels wide; the height wraps
        // the content.
        val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        dlg?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    interface DialogCallbackListener {
        fun onPositiveClicked()
        fun onNegativeClicked()
    }

    fun getDialogParams(context: Context): ConfirmDialogData {
        // When arguments exist, missing strings become empty and a missing color reads as getInt's
        // default of 0.
        val params = arguments?.let { data ->
            ConfirmDialogData(
                data.getString(fldTitle).orEmpty(),
                data.getString(fldMessage).orEmpty(),
                data.getInt(fldMessageColor),
                data.getString(fldAcceptText).orEmpty(),
                data.getString(fldDenyText).orEmpty()
            )
        } ?: ConfirmDialogData(
            "",
            "",
            R.color.text_general,
            getString(R.string.dlg_btn_ok),
            getString(R.string.dlg_btn_cancel)
        )

        return params
    }

    fun setDialogParams(data: ConfirmDialogData) {
        // Replaces any earlier arguments. Call it before the dialog is added, since arguments
        // cannot be set once the fragment's state is saved.
        arguments = Bundle().also { bundle ->
            bundle.putString(fldTitle, data.title)
            bundle.putString(fldMessage, data.message)
            bundle.putInt(fldMessageColor, data.messageColor)
            bundle.putString(fldAcceptText, data.acceptText)
            bundle.putString(fldDenyText, data.denyText)
        }
    }

    private fun configureDialogView(dialogView: View, dialogParams: ConfirmDialogData): View {
        dialogView.findViewById<TextView>(R.id.tvHeaderCnfDlg).text = dialogParams.title

        dialogView.findViewById<TextView>(R.id.tvMsgCnfDlg).let {
            it.text = dialogParams.message
            // カラーをRファイルから取得するときは非推奨を避けるやり方
            myContext?.let { context ->
                it.setTextColor(ContextCompat.getColor(context, dialogParams.messageColor))
            }
        }

        val btnAccept = dialogView.findViewById<Button>(R.id.btAcceptCnfDlg)
        btnAccept.text = dialogParams.acceptText
        // dismiss runs before the callback; with no listener, the button only closes the dialog.
        btnAccept.setOnClickListener {
            this.dismiss()
            myListener?.onPositiveClicked()
        }

        dialogView.findViewById<Button>(R.id.btDenyCnfDlg).let {
            it.text = dialogParams.denyText
            it.setOnClickListener {
                this.dismiss()
                myListener?.onNegativeClicked()
            }
        }

        return dialogView
    }

}
