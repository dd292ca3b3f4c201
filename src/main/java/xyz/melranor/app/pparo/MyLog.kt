/*
 * Forwards info and error messages, with their tags, to android.util.Log unchanged.
 */
package xyz.melranor.app.pparo

import android.util.Log

/**
 * ログ出力（android.util.Log のラッパー）
 */
object MyLog {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
