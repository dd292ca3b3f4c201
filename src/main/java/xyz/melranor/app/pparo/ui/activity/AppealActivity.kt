/*
 * Loads the appeal list by POSTing to the client's default path, shows it in a ListView through
 * AppealAdapter, and posts the adapter's current list back when the setting button is pressed. The
 * adapter's myList is the shared state: onCreate fills it from the response and onClick sends it
 * as the setting parameters. Each request shows the loading indicator first and dismisses it at
 * the end of its callback, whether the result succeeded or failed.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.entity.GeneralDialogData
import xyz.melranor.app.pparo.model.entity.ImageDialogData
import xyz.melranor.app.pparo.model.net.AppealClient
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.fragment.ImageDialog
import xyz.melranor.app.pparo.ui.util.AppealAdapter

/**
 * アピール画面
 * アピール選択関連を操作する
 */
class AppealActivity : ActivityBase() {
    // アピール取得エラーメッセージ
    private val loadError: String = "アピールデータを取得できません"
    // 設定エラーメッセージ
    private val settingError: String = "アピールデータを設定できません"
    // 戻るボタン
    private val ibBack: ImageButton by lazy { findViewById<ImageButton>(R.id.ibBackApel) }
    // アピールリスト
    private val lvAppeal: ListView by lazy { findViewById<ListView>(R.id.lvBodyApal) }
    // 設定ボタン
    private val btSetting: Button by lazy { findViewById<Button>(R.id.btSettingApel) }
    // アピールリスト変更アダプタ
    private lateinit var adapter: AppealAdapter
    // APIクライアント
    private val client: AppealClient get() = clientBase as AppealClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appeal)

        // The client getter casts clientBase, so this assignment must come before any use of
        // client, here or in onClick.
        clientBase = AppealClient(myApp)

        ibBack.setOnClickListener(this)
        btSetting.setOnClickListener(this)

        // Starts with an empty list, so rows appear only after the fetch callback fills myList.
        adapter = AppealAdapter(this, R.layout.custom_spinner, android.R.layout.simple_spinner_dropdown_item, ArrayList())
        lvAppeal.adapter = adapter

        // When offline the fetch is skipped, and the list stays empty for this activity instance.
        if(isOffline()) {
            showOffline()
            return
        }

        // 初期表示（取得）
        showLoading()
        client.pathDefault.httpPost(client.getDefaultParams())
                .responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val res = result.value.obj()
                        if (isResponseNormal(res, loadError)) {
                            // Clearing before adding replaces the list instead of appending to it,
                            // and notifyDataSetChanged makes the ListView redraw from the changed
                            // list.
                            adapter.myList.clear()
                            adapter.myList.addAll(client.parseAppeal(res))
                            adapter.notifyDataSetChanged()
                        }
                    } else if (result is Result.Failure) {
                        showServerError(loadError)
                    }
                    // Placed outside both branches so the indicator closes on success, on a
                    // response that isResponseNormal rejects, and on failure alike.
                    loading.dismiss()
                }
    }

    override fun onResume() {
        super.onResume()
        myApp.topActivity = this

        // Checked again on every resume, but this only shows the offline notice and does not
        // reload the list.
        if(isOffline())
            showOffline()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackApel -> close(true)
            R.id.btSettingApel -> {
                showLoading()
                client.pathSetting.httpPost(client.getSettingParams(adapter.myList))
                        .responseJson { _, _, result ->
                            if (result is Result.Success) {
                                val res = result.value.obj()
                                if (isResponseNormal(res, settingError)) {
                                    // parseSetting returns a pair: a completion flag and the
                                    // number of coins granted.
                                    val (closeFlg, addCoin) = client.parseSetting(res)
                                    // Both conditions must hold for the bonus dialog. For example,
                                    // (true, 50) shows the 50-point dialog, while (true, 0) or
                                    // (false, 50) fall through to the plain success dialog.
                                    if (closeFlg && addCoin > 0) { // アピール設定完了 and コイン付与
                                        showCompleteDialog(addCoin)
                                    } else { // アピール設定完了のみ
                                        showSuccessDialog()
                                    }
                                }
                            } else if (result is Result.Failure) {
                                showServerError(settingError)
                            }
                            loading.dismiss()
                        }
            }
            else -> super.onClick(v)
        }
    }

    // 保存完了ダイアログを表示する
    private fun showSuccessDialog() {
        showGeneralDialog(GeneralDialogData("更新完了", "アピールが更新されました。", R.color.text_general, getString(R.string.dlg_btn_ok)))
    }

    // 設定完了ダイアログを表示する
    private fun showCompleteDialog(addCoin: Int) {
        val data = ImageDialogData(R.drawable.img_bonus_appeal_complete, "無料ポイントGET!\n${addCoin}ポイントを追加しました。", R.color.text_general, getString(R.string.dlg_btn_ok))
        val dialog = ImageDialog()
        dialog.setDialogParams(data)
        // Back presses and outside taps do not dismiss the dialog, so it stays until closed from
        // within.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, getString(R.string.dlg_tag_image))
    }
}
