/*
 * Shows a one-button dialog with an optional header image, a coloured message and a button label,
 * all taken from the fragment's arguments. setDialogParams writes an ImageDialogData into a
 * Bundle, and onCreateDialog reads it back through getDialogParams. configureDialogView then binds
 * it to the inflated layout, and onStart sets the window width. The button dismisses the dialog
 * and then calls the listener.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.ImageDialogData
import xyz.melranor.app.pparo.ui.base.CallbackDialogBase

class ImageDialog : CallbackDialogBase<ImageDialog.DialogCallbackListener>() {

    interface DialogCallbackListener {
        fun onPositiveClicked()
    }

    /**
     * These keys must match between setDialogParams and getDialogParams. The image key is present
     * only when an image was given.
     */
    private val fldImage = "myImage"
    private val fldMessage = "myMessage"
    private val fldMessageColor = "myMessageColor"
    private val fldButtonText = "myButtonText"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // myContext is preferred; the application context is the fallback when it is null.
        val context = myContext ?: requireActivity().applicationContext
        val dialogParams = getDialogParams(context)
        val dialog = Dialog(context)
        val win = dialog.window
        win?.let{
            // Android rejects requestFeature once content is added, so this call stays before
            // setContentView.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.image_dialog, null)
            // Below API 30 the fullscreen flag is set under its own mask; from API 30 the window
            // keeps its default flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                it.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            dialog.setContentView(configureDialogView(dialogView, dialogParams))
            // With a transparent window background, the layout's own background defines the
            // visible shape.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The window takes 80% of the screen width, for example 720 px becomes 576 px, and the
        // height wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.80).toInt()
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun getDialogParams(context: Context): ImageDialogData {
        lateinit var data: ImageDialogData
        if(arguments != null){
            var image: Int? = null
            // Bundle.getInt returns 0 for a missing key, so the image is read only when its key
            // exists. An absent image therefore stays null instead of becoming 0.
            if(arguments!!.containsKey(fldImage))
                image = arguments?.getInt(fldImage)
            val message = arguments?.getString(fldMessage) ?: ""
            // A missing colour key yields 0, which is then used as the colour resource ID.
            val messageColor = arguments?.getInt(fldMessageColor)!!
            val buttonText = arguments?.getString(fldButtonText) ?: ""
            data = ImageDialogData(image, message, messageColor, buttonText)
        }else{
            // With no arguments, the dialog gets no image, empty text, R.color.text_general and
            // R.string.dlg_btn_ok.
            val image = null
            val message = ""
            val messageColor = R.color.text_general
            val buttonText = getString(R.string.dlg_btn_ok)
            data = ImageDialogData(image, message, messageColor, buttonText)
        }
        return data
    }

    fun setDialogParams(data: ImageDialogData){
        val args = Bundle()
        // A null image writes no key, which is what lets getDialogParams return null for it.
        data.image?.let{ args.putInt(fldImage, it) }
        args.putString(fldMessage, data.message)
        args.putInt(fldMessageColor, data.messageColor)
        args.putString(fldButtonText, data.buttonText)
        arguments = args
    }

    private fun configureDialogView (v: View, data: ImageDialogData) : View {

        val image = v.findViewById<ImageView>(R.id.ivHeaderImgDlg)
        // When no image is given, the ImageView keeps whatever the layout defines.
        data.image?.let{
            image.setImageResource(it)
        }

        val message = v.findViewById<TextView>(R.id.tvMsgImgDlg)
        message.text = data.message
        // The colour is resolved from a resource ID only when myContext is non-null.
        myContext?.let{
            message.setTextColor(ContextCompat.getColor(it, data.messageColor))
        }

        val buttonAcpt = v.findViewById<Button>(R.id.btAcptImgDlg)
        buttonAcpt.text = data.buttonText
        buttonAcpt.setOnClickListener {
            // The dialog is dismissed first, then myListener is notified if it is set.
            dismiss()
            myListener?.onPositiveClicked()
        }

        return v
    }
}
