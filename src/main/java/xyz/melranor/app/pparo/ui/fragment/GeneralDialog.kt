/*
 * Shows a one-button message dialog with a title, a coloured message and a button label, all read
 * from the fragment's arguments. A caller stores a GeneralDialogData with setDialogParams, and
 * onCreateDialog reads it back through getDialogParams when the dialog is built.
 * configureDialogView then fills the inflated layout, and onStart sizes the window. Pressing the
 * button closes the dialog and then notifies the listener held as myListener.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.ui.base.CallbackDialogBase

class GeneralDialog : CallbackDialogBase<GeneralDialog.DialogCallbackListener>() {

    interface DialogCallbackListener {
        fun onPositiveClicked()
    }

    /**
     * These keys tie setDialogParams to getDialogParams, so renaming one changes what both read
     * and write.
     */
    private val fldTitle = "myTitle"
    private val fldMessage = "myMessage"
    private val fldMessageColor = "myMessageColor"
    private val fldButtonText = "myButtonText"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // myContext is used when it is non-null; otherwise the activity's application context is
        // used.
        val context = myContext ?: requireActivity().applicationContext
        val dialogParams = getDialogParams(context)
        val dialog = Dialog(context)
        val win = dialog.window
        win?.let{
            // Android requires requestFeature before any content is set, so this call has to stay
            // ahead of setContentView.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.general_dialog, null)
            // Below API 30 the fullscreen flag is set under its own mask; from API 30 the window
            // keeps its default flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                it.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            dialog.setContentView(configureDialogView(dialogView, dialogParams))
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The width is 80% of the screen width, so a 1080 px wide display gives 864 px, and the
        // height wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.80).toInt()
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun getDialogParams(context: Context): GeneralDialogData {
        var data: GeneralDialogData
        // With no arguments, the title and message are empty, the colour is R.color.text_general
        // and the button text is R.string.dlg_btn_ok.
        if(arguments != null){
            val title = arguments?.getString(fldTitle) ?: ""
            val message = arguments?.getString(fldMessage) ?: ""
            // If the colour key is missing, Bundle.getInt returns 0, and 0 is then passed on as
            // the colour resource.
            val messageColor = arguments?.getInt(fldMessageColor)!!
            val buttonText = arguments?.getString(fldButtonText) ?: ""
            data = GeneralDialogData(title, message, messageColor, buttonText)
        }else{
            val title = ""
            val message = ""
            val messageColor = R.color.text_general
            val buttonText = getString(R.string.dlg_btn_ok)
            data = GeneralDialogData(title, message, messageColor, buttonText)
        }
        return data
    }

    /**
     * This must run before the dialog is created, because onCreateDialog reads these arguments and
     * nothing else.
     */
    fun setDialogParams(data: GeneralDialogData){
        val args = Bundle()
        args.putString(fldTitle, data.title)
        args.putString(fldMessage, data.message)
        args.putInt(fldMessageColor, data.messageColor)
        args.putString(fldButtonText, data.buttonText)
        arguments = args
    }

    private fun configureDialogView (v: View, data: GeneralDialogData) : View {

        val title = v.findViewById<TextView>(R.id.tvHeaderGenDlg)
        title.text = data.title

        val message = v.findViewById<TextView>(R.id.tvMsgGenDlg)
        message.text = data.message
        // The message colour is treated as a colour resource ID, and it is applied only when
        // myContext is non-null.
        myContext?.let{
            message.setTextColor(ContextCompat.getColor(it, data.messageColor))
        }

        val buttonAcpt = v.findViewById<Button>(R.id.btAcptGenDlg)
        buttonAcpt.text = data.buttonText
        buttonAcpt.setOnClickListener {
            // The dialog is dismissed before the callback runs. With no listener set, the press
            // only closes the dialog.
            dismiss()
            myListener?.onPositiveClicked()
        }

        return v
    }
}
