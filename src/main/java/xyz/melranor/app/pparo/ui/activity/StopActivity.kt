/*
 * Shows why the app cannot be used: after restoring the user from local storage, it puts a
 * maintenance or disabled notice in one text view.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.myApp

class StopActivity : AppCompatActivity() {

    private val tvStop by lazy { findViewById<TextView>(R.id.tvReasonStop)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop)

        myApp.restoreMyselfFromLocal()

        var reason = if (myApp.mySelf.maintenance) {
            getString(R.string.maintenance_info)
        } else {
            ""
        }
        // An inactive user overrides maintenance; with neither, the text stays empty.
        if (!myApp.mySelf.active) {
            reason = getString(R.string.disable_info)
        }
        tvStop.text = reason
    }

}
