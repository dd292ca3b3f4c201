@file:JvmName("AppCommonKt")

package xyz.melranor.app.pparo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

/**
 * MyAppの共通クラスを返す（Contextの拡張）
 */
val Context.myApp: AppCommon
    get() = this.applicationContext as AppCommon

/**
 * 引数で渡された文字列をToastで画面表示（ContextのExtensions）
 * @param msg 表示させたい文字列
 * @param isLong trueなら長く、falseなら短く表示する
 */
fun Context.showToast(msg: String, isLong: Boolean = true) {
    // isLong defaults to true, so callers get LENGTH_LONG unless they pass false.
    Toast.makeText(this, msg, if ( isLong ) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

/**
 * アニメーション付きのActivity遷移（Activityの拡張）
 * @param intent 遷移先のImplicitインテント
 * @param normal trueなら右→左、falseなら下→上のアニメーションを指定
 * @param finish 現在のActivityを破棄するか
 */
fun Activity.open(
    intent: Intent,
    normal: Boolean,
    finish: Boolean
) {
    // The current screen stays still with activity_fix while the new one slides in from the right
    // or from the bottom.
    val animIn: Int = if (normal) R.anim.activity_slidein_from_right else R.anim.activity_slidein_from_bottom

    this.startActivity(intent)
    // overrideActivityTransition exists from API 34. Older versions use overridePendingTransition,
    // which must be called right after startActivity to take effect.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
        overrideActivityTransition(
            Activity.OVERRIDE_TRANSITION_OPEN,
            animIn,
            R.anim.activity_fix
        )
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(
            animIn,
            R.anim.activity_fix
        )
    }
    // finish runs after the transition is set, so the open animation still applies when the
    // current Activity is dropped.
    if ( finish ) finish()
}

/**
 * アニメーションだけ遷移（Activityの拡張）
 * Finish時に使うと楽だよ
 * @param normal trueなら右→左、falseなら下→上のアニメーションを指定
 */
fun Activity.openAnim(
    normal: Boolean
) {
    // No startActivity happens here. Only the open transition is set, so the caller must call this
    // right after its own start or finish.
    val animIn: Int = if (normal) R.anim.activity_slidein_from_right else R.anim.activity_slidein_from_bottom

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
        overrideActivityTransition(
            Activity.OVERRIDE_TRANSITION_OPEN,
            animIn,
            R.anim.activity_fix
        )
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(
            animIn,
            R.anim.activity_fix
        )
    }
}

/**
 * アニメーション付きのActivity遷移（Activityの拡張）
 * @param normal trueなら右→左、falseなら下→上のアニメーションを指定
 */
fun Activity.close(
    normal: Boolean
) {
    val animOut: Int = if (normal) R.anim.activity_slideout_to_right else R.anim.activity_slideout_to_bottom

    // finish comes first. On older APIs, overridePendingTransition applies to the transition
    // started by that finish.
    finish()
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
        // The screen underneath stays still with activity_fix while this one slides out to the
        // right or to the bottom.
        overrideActivityTransition(
            Activity.OVERRIDE_TRANSITION_CLOSE,
            R.anim.activity_fix,
            animOut
        )
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(
            R.anim.activity_fix,
            animOut
        )
    }
}
