/*
 * Shows a popup whose body is HTML in a WebView, with one button, sized in onStart to 80% of the
 * screen width and 60% of its height. The content passes through the arguments bundle:
 * setDialogParams stores the body and button text before the dialog is shown, and onCreateDialog
 * reads them back through getDialogParams, so they survive fragment recreation. Inside the popup
 * only URLs under the API root load, and any other navigation is stopped. The button dismisses the
 * dialog and then notifies the listener held by CallbackDialogBase.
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
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.PopupDialogData
import xyz.melranor.app.pparo.ui.base.CallbackDialogBase

/**
 * ポップアップを表示するダイアログボックス。
 */
class PopupDialog : CallbackDialogBase<PopupDialog.DialogCallbackListener>() {
    /** 本文を格納する引数バンドルのキー。 */
    private val fldBody = "myBody"
    /** ボタン文字列を格納する引数バンドルのキー。 */
    private val fldButtonText = "myButtonText"

    /**
     * ボタンクリック・リスナーを設定するためのインターフェース。
     */
    interface DialogCallbackListener {
        /**
         *「確認済」ボタンのタップ・イベントを受け取る。
         */
        fun onPositiveClicked()
    }

    /**
     * ポップアップダイアログ表示の初期処理を行う。
     * @param savedInstanceState インスタンス状態
     * @return 画面がセットされたダイアログ
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Falls back to the activity's application context when myContext is null.
        val context = myContext ?: requireActivity().applicationContext
        // ダイアログの表示情報を取得する
        val dialogParams = getDialogParams(context)
        // ダイアログ画面構築
        val popupDialog = Dialog(context)
        // requestFeature runs before setContentView inside this block, as Android requires, so the
        // no-title request must stay first.
        popupDialog.window?.run {
            // ダイアログのビューのタイトルを無効化する
            requestFeature(Window.FEATURE_NO_TITLE)
            val view = requireActivity().layoutInflater.inflate(R.layout.popup_dialog, null)
            // APIバージョンが異なる場合のダイアログの表示切替
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // ダイアログの画面を表示させる
            popupDialog.setContentView(configureDialogView(view, dialogParams))
            // ダイアログの背景色を透明にする
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return popupDialog
    }

    /**
     * ダイアログ表示。画面のサイズを設定する。
     */
    override fun onStart() {
        super.onStart()
        // ダイアログ表示サイズを設定する
        val dialog = dialog
        // onStart runs after onCreateDialog, so the window already exists. For example, a
        // 1080×1920 screen gives a 864×1152 dialog.
        val metrics = resources.displayMetrics
        // 横幅 80%、縦幅 60%
        val width = (metrics.widthPixels * 0.8).toInt()
        val height = (metrics.heightPixels * 0.6).toInt()
        dialog?.window?.setLayout(width, height)
    }

    /**
     * 引数バンドルからダイアログ表示情報を取得する。
     * @param context コンテキストオブジェクト
     * @return 表示情報
     */
    fun getDialogParams(context: Context): PopupDialogData =
        arguments?.run {
            // A missing key gives an empty string. Only when there are no arguments at all does
            // the button get the OK resource text, so a bundle without button text leaves the
            // button blank.
            PopupDialogData(body = getString(fldBody) ?: "", buttonText = getString(fldButtonText) ?: "")
        } ?: PopupDialogData(body = "", buttonText = getString(R.string.dlg_btn_ok))

    /**
     * ダイアログ表示情報を引数バンドルにセットする。
     * @param dialogParams 表示情報
     */
    fun setDialogParams(dialogParams: PopupDialogData) {
        // This replaces any earlier arguments. Call it before the dialog is shown so
        // onCreateDialog can read the values.
        arguments = Bundle().apply {
            putString(fldBody, dialogParams.body)
            putString(fldButtonText, dialogParams.buttonText)
        }
    }

    /**
     * ダイアログの画面を構築する。
     * @param v ビューオブジェクト
     * @param dialogParams セットデータがあれば取得する。
     * @return 新しく構築したビューオブジェクト
     */
    private fun configureDialogView(v: View, dialogParams: PopupDialogData): View {
        // ポップアップダイアログのブラウザの設定
        val wvBody = v.findViewById<WebView>(R.id.wvBodyPopDlg).apply {
            with(settings) {
                // 文書に対して JavaScript を有効にする
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = false
                // ピンチイン・アウトで表示倍率を変更
                setSupportZoom(true)
                builtInZoomControls = true
                // 画面右に表示されるズームボタンを消す
                @Suppress("DEPRECATION")
                displayZoomControls = false
                // 画像表示の最適化・初期設定
                blockNetworkImage = false
                loadsImagesAutomatically = true
            }
            webViewClient = object : WebViewClient() {
                // Android バージョンが API 24 以上の場合に応答
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Unlike MypageFragment, non-API links are not handed to another app and no
                    // prefix list applies. The load is stopped and the popup stays open. A null
                    // request is allowed to proceed.
                    if (request == null || request.url.toString().startsWith("${Constants.apiRoot}/"))
                        return false
                    // 外部リンクを開かせない。＝読み込み停止
                    view?.stopLoading()
                    return true
                }
                // Android バージョンが API 24 より前の場合に応答
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                    // Uses the same rule for older callers, where a null url also proceeds.
                    if (url == null || url.startsWith("${Constants.apiRoot}/"))
                        return false
                    // 外部リンクを開かせない。＝読み込み停止
                    webView?.stopLoading()
                    return true
                }
            }
            // HTMLビューにデータをロードする
            loadDataWithBaseURL(null, dialogParams.body, htmlMimeType, htmlEncoding, null)
        }
        // ユーザーが“確認済”ボタンをクリックした時の動作
        val btnAccept = v.findViewById<Button>(R.id.btAcptPopDlg)
        // The button text comes from getDialogParams and may be an empty string.
        btnAccept.text = dialogParams.buttonText
        btnAccept.setOnClickListener {
            // The dialog is dismissed before the callback runs. If no listener is set, the tap
            // only closes the popup.
            dismiss()
            myListener?.onPositiveClicked()
        }
        // Returns the same inflated view it was given, now configured, for setContentView.
        return v
    }
}
