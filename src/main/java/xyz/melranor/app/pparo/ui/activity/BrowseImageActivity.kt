/*
 * Shows the image attached to a single message. onCreate reads the message id from the intent,
 * falling back to 0. Each onResume posts that id to the browse-image endpoint, has the client turn
 * the response into a bitmap, and sets it on the ImageView scaled to the view's width. The close
 * button leaves through close(false).
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.MessageClient
import xyz.melranor.app.pparo.ui.base.ActivityBase

class BrowseImageActivity : ActivityBase() {

    /** Variables */
    //入力
    private var msgId: Long = 0
    //エラー
    private val loadError = "写真を取得できません"

    /** Widget */
    private val ibClose: ImageButton by lazy { findViewById<ImageButton>(R.id.ibCloseBwIg) }
    private val ivTarget: ImageView by lazy { findViewById<ImageView>(R.id.ivTargetBwIg) }

    /** Lifecycle Callback */

    private val client: MessageClient
        get() = clientBase as MessageClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_browse_image)

        // Must be assigned before onResume, where the client getter casts clientBase to
        // MessageClient.
        clientBase = MessageClient(myApp)
        //イベントハンドラ登録
        ibClose.setOnClickListener(this)
        //変数設定
        msgId = intent.getLongExtra(getString(R.string.intent_msg_id), 0)
    }

    /**
     * The request runs on every resume, so the image is fetched again each time the screen returns
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        myApp.topActivity = this
        // When offline, no request is sent and no loading indicator is shown.
        if (isOffline()) {
            showOffline()
            return
        }

        showLoading()

        // Fuel HttpPost
        client.pathBrowseImage.httpPost(client.getBrowseImageParams(msgId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value.obj()
                        if (isResponseNormal(json, loadError)) {
                            val bm = client.parseBrowseImage(json)
                            // The bitmap is scaled to the view width once the view is laid out.
                            ivTarget.post { ivTarget.setImageBitmap(myApp.resizeBitmap(bm, ivTarget.width)) }
                        }
                    }
                    is Result.Failure -> showServerError(loadError)
                }

                // Dismissed for both success and failure, so the loading indicator never stays
                // open after a response.
                loading.dismiss()
            }
    }

    /** イベントハンドラ */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibCloseBwIg -> this.close(false)
            else -> super.onClick(v)
        }
    }

}
