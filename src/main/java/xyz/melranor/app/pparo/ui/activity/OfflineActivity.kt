/*
 * Registers itself as myApp.topActivity. The retry button finishes this screen once the client's
 * isOnline check passes, returning to the activity beneath it, and otherwise shows a toast.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.ApiClientBase
import xyz.melranor.app.pparo.showToast

class OfflineActivity : AppCompatActivity() {

    private val btRetry by lazy { findViewById<Button>(R.id.btRetryOffline) }

    private lateinit var client: ApiClientBase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline)
        // A plain ApiClientBase is enough here, since only its online check is used.
        client = ApiClientBase(myApp)

        myApp.topActivity = this

        btRetry.setOnClickListener {
            if (client.isOnline(this)) finish()   // オンライン
            else showToast("オフライン状態です")   // オフライン
        }
    }

}
