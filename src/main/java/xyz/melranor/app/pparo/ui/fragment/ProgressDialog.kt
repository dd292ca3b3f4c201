/*
 * Shows a bare, title-less spinner on a transparent window, and closes it only while the fragment
 * is attached.
 */
package xyz.melranor.app.pparo.ui.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * 通信中に表示するくるくる（ProgressBar）だけのダイアログ
 * 背景は透過、外側タッチでは閉じない（戻るキーは呼び出し側の isCancelable に従う）
 */
class ProgressDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(requireContext()))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * 表示中（FragmentManagerに追加済み）の時だけ閉じる
     * 呼び出し側は表示していない時にも dismiss するため、その時は何もしない
     */
    override fun dismiss() {
        // Allowing state loss keeps a dismiss that comes after onSaveInstanceState from throwing.
        if (isAdded) super.dismissAllowingStateLoss()
    }
}
