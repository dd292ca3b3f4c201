/*
 * Holds process-wide state and helpers that every screen shares: the current user profile and
 * counters in memory, typed wrappers over one private SharedPreferences file, bitmap helpers for
 * encoding, orienting, resizing, cropping and rounding images, and Adjust attribution tracking.
 * onCreate must run before any pref method, because it initialises the lateinit preferences. It
 * also creates the high-importance push channel on Android 8+ and starts Adjust, whose resume and
 * pause calls come from the registered lifecycle callbacks. The user profile goes to and from
 * preferences as JSON through a parallel save type. Top-level Context and Activity extensions
 * reach this instance and play slide transitions.
 */
package xyz.melranor.app.pparo

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.multidex.MultiDexApplication
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import xyz.melranor.app.pparo.enumerate.FcmAction
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.MySelf
import xyz.melranor.app.pparo.model.entity.MySelfSave

/**
 * myApp below casts applicationContext to this type, so one instance lives for the whole process
 * and its mutable fields are shared by all screens without synchronisation.
 */
class AppCommon : MultiDexApplication() {

    /** 本人情報（登録時/未登録時共通） */
    var mySelf: MySelf = MySelf()

    /** アプリがフォアグラウンドにあるかどうか */
    var isForeground: Boolean = false

    /** 各種最新カウント数を保持 */
    var newerInfo: Int = 0              // 新しい人数
    /**
     * Both counters live only in memory and start again at 0 when the process restarts, because
     * nothing here persists them.
     */
    var unread: Int = 0                 // 未読のチャット数

    /** Activity/Fragmentが破棄される場所のnull対策用 */
    var topActivity: Activity? = null
    /**
     * getDrawableForName resolves resources through topActivity and returns null while it is null.
     */
    var topFragment: Fragment? = null

    /** 永続保存用プリファレンス */
    private lateinit var pref: SharedPreferences

    override fun onCreate() {
        // Preferences are set up first because pref is lateinit; calling any load, save or remove
        // method before this point throws UninitializedPropertyAccessException.
        super.onCreate()

        /** 永続保存用プリファレンス設定 */
        pref = getSharedPreferences(getString(R.string.my_pref), Context.MODE_PRIVATE)

        /** プッシュ受信チャンネル作成 */
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Notification channels exist only from API 26; creating a channel whose id already
            // exists does not add a duplicate, so this runs on every start.
            val channelId = getString(R.string.fcm_push_channel_id)
            val channelName = getString(R.string.fcm_push_channel_name)
            val manager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel( NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ))
        }

        /** Adjustの設定 */
        val config = AdjustConfig(this, Constants.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Adjust is configured for the production environment with its logging suppressed, and
        // sending in background lets queued events go out while no activity is in the foreground.
        config.setLogLevel(LogLevel.SUPRESS)
        config.setSendInBackground(true)
        Adjust.onCreate(config)

        /**
         * ライフサイクルで必要な処理を追加できるようにコールバック登録。
         * ・ライフサイクル参照用
         */
        this.registerActivityLifecycleCallbacks(ApplicationLifecycleCallbacks())
    }

/**
 * Boolean、Int、Long、Float、String型が保存できる。
 * ArrayListなど他のデータ構造は「Set(StringSet)」に切り替えればいける。
 * ただし配列の中身が保存したい場合はGSONを使う事。
 */

/* 永続保存機能のメソッド */

    /**
     * プリファレンスに保存されている各データを読み込み
     * @param keyName: 保存形式に基づいたキーの値シリアルを指定
     * @param defValue: 保存形式に基づいた初期値を指定
     * @return 読み込んだ値を返す
     */
    fun loadPrefAs(keyName: String, defValue: Boolean): Boolean {
        // Each overload picks the typed getter from the type of defValue, so a key must be read
        // with the same type it was saved with; SharedPreferences throws ClassCastException on a
        // mismatch.
        return pref.getBoolean(keyName, defValue)
    }
    fun loadPrefAs(keyName: String, defValue: Int): Int {
        return pref.getInt(keyName, defValue)
    }
    fun loadPrefAs(keyName: String, defValue: Long): Long {
        return pref.getLong(keyName, defValue)
    }
    fun loadPrefAs(keyName: String, defValue: Float): Float {
        return pref.getFloat(keyName, defValue)
    }
    fun loadPrefAs(keyName: String, defValue: String): String {
        // getString may return null, which is mapped to an empty string so that callers always get
        // a non-null result.
        return pref.getString(keyName, defValue) ?: ""
    }

    /**
     * プリファレンスに保存されている各データを書き込み
     * @param keyName: 保存形式に基づいたキーの値シリアルを指定
     * @param value: 保存するデータを指定
     */
    fun savePrefAs(keyName: String, value: Boolean) {
        // apply() updates the in-memory map at once and writes to disk asynchronously, so a load
        // right after a save sees the new value, but a process kill before the write can lose it.
        val editor = pref.edit()
        editor.putBoolean(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Int) {
        val editor = pref.edit()
        editor.putInt(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Long) {
        val editor = pref.edit()
        editor.putLong(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: Float) {
        val editor = pref.edit()
        editor.putFloat(keyName, value)
        editor.apply()
    }
    fun savePrefAs(keyName: String, value: String) {
        val editor = pref.edit()
        editor.putString(keyName, value)
        editor.apply()
    }

    /**
     * プリファレンスに保存されている各データを削除
     * @param keyName: 削除する形式に基づいたキーの値シリアルを指定
     */
    fun removePrefAs(keyName: String) {
        val editor = pref.edit()
        // Removing an absent key does nothing; later loads of that key return the caller's
        // default.
        editor.remove(keyName)
        editor.apply()
    }

    /**
     * プッシュにより受信したアクションIDをリセットする
     */
    fun resetFcmAction() {
        // Both keys are written, the exec flag to false and the action id to FcmAction.NONE's id,
        // so later reads find no pending push action.
        savePrefAs(getString(R.string.fcm_action_exec), false)
        savePrefAs(getString(R.string.fcm_action_id), FcmAction.NONE.id)
    }

    /**
     * リソースにある画像を取得
     * @param imgName 画像のファイル名をどうぞ。拡張子はいらん。
     */
    fun getDrawableForName(imgName: String): Drawable? {
        var result: Drawable? = null
        // Without a current activity the lookup is skipped and null is returned.
        topActivity?.apply {
            // getIdentifier looks the name up among this package's drawable resources and gives 0
            // when no drawable has that name.
            result = ResourcesCompat.getDrawable(
                resources,
                resources.getIdentifier(imgName, "drawable", packageName),
                null
            )
        }
        return result
    }

/**
 * 画像関連の汎用メソッド
 */

    /**
     * BitMapをBase64エンコードした文字列に変換する
     * @param photo 画像のBitmap
     * @return 変換されたBase64エンコードテキスト
     */
    fun bitmapToBase64(photo: Bitmap?): String? {
        var base64Photo: ByteArray? = null
        // A null bitmap skips compression, and the method then returns null instead of a string.
        photo?.also {
            base64Photo = ByteArrayOutputStream().use {
                // JPEG has no alpha channel, so transparency in the source is not kept; quality
                // 100 gives the least compression.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
                it.toByteArray()
            }
        }
        // NO_WRAP leaves out line breaks, so the result is one unbroken string that can sit inside
        // JSON or a form field.
        return base64Photo?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * Base64エンコードされた画像をBitmapにデコードする
     * @param encoded エンコードされた文字列
     * @return 変換されたビットマップ
     */
    fun base64ToBitmap(encoded: String): Bitmap {
        // DEFAULT decoding accepts both wrapped and NO_WRAP input, so strings made by
        // bitmapToBase64 decode here.
        val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * 対象の画像の傾きを取得（直っていなかった場合）
     * @param uri 画像のURI
     * @return 傾きに必要な変更角度
     */
    fun getImageRotateDegree(uri: Uri): Float {
        // use closes the stream; if the resolver cannot open the URI, the method falls through to
        // 0.
        contentResolver.openInputStream(uri)?.use {
            val orientation =
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Only the three plain rotations map to degrees; mirrored, transposed or undefined
            // orientations all give 0 and are treated as needing no turn.
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
        return 0f
    }

    /**
     * ビットマップを任意の幅に変えてから、回転を行う
     * @param srcBitmap 対象画像のビットマップデータ
     * @param newWidth リサイズ後の幅
     * @param degree 補正する角度の数値
     * @return 補正完了されたビットマップ
     */
    fun resizeBitmap(srcBitmap: Bitmap, newWidth: Int, degree: Float = 0f): Bitmap {
        // Height scales by the same ratio to keep the aspect: 1000x750 with newWidth 500 gives
        // rate 0.5 and 500x375, and toInt cuts off any fractional height.
        val rate = newWidth.toDouble() / srcBitmap.width
        val resizedBitmap = Bitmap.createScaledBitmap(srcBitmap,
            newWidth,
            (srcBitmap.height.times(rate)).toInt(),
            true)
        val mtx = Matrix()
        // Rotation is applied after scaling, so a 90 or 270 degree turn swaps the final size;
        // 500x375 becomes 375x500.
        mtx.postRotate(degree)
        return Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.width, resizedBitmap.height, mtx, true)
    }

    /**
     * 画像を正方形化する
     * @param src 元画像のBitmap
     * @return 正方形化された画像
     */
    fun squareBitmap(src: Bitmap): Bitmap {
        // An already square source is returned as the same instance, not copied, so callers may
        // get back the bitmap they passed in.
        if ( src.width == src.height ) {
            // すでに正方形だった場合は正方形化処理を行わない
            return src
        }

        // dim is the shorter side, so the output keeps the centred square of the source.
        val dim = if ( src.width <= src.height ) src.width else src.height
        // The result is ARGB_8888 whatever the source config is.
        val result = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        // Negative offsets shift the source left or up to centre it: 400x300 gives dim 300, left
        // (300-400)/2 = -50 and top 0, so 50 px are cut from each side.
        val left = if ( src.width > dim ) ( (dim - src.width) / 2.0f ) else 0.0f
        val top = if ( src.height > dim ) ( (dim - src.height) / 2.0f ) else 0.0f
        canvas.drawBitmap(src, left, top, null)

        return result
    }

    /**
     * 画像を丸角化する
     * @param src 元画像のBitmap
     * @param radius 角の半径
     * @return 丸角化された画像
     */
    fun roundBitmap(src: Bitmap, radius: Float): Bitmap {
        val w = src.width
        val h = src.height
        val rect = Rect(0, 0, w, h)
        val rectF = RectF(0f, 0f, w.toFloat(), h.toFloat())

        // ARGB_8888 is needed so the pixels outside the rounded corners can stay transparent.
        val dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dest)

        // 角を丸くして描画
        val paint = Paint()
        paint.isAntiAlias = true
        // The opaque rounded rectangle drawn first acts as the mask; with SRC_IN, the source then
        // shows only where this mask has been drawn.
        canvas.drawRoundRect(rectF, radius, radius, paint)

        // 以降に描画するものをマスクに合わせてクリッピング
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

        // 描画
        canvas.drawBitmap(src, rect, rect, paint)

        // Pixels outside the corner arcs stay fully transparent, and radius 0 gives a plain copy
        // with square corners.
        return dest
    }

/**
 * 本人登録情報の保存や取得を行う
 */

    /**
     * 現在のMySelf情報を保存する（ローカル）
     */
    fun saveMyselfToLocal() {
        // The sex value is reduced to its id before Gson turns the profile into one flat JSON
        // object, and the whole profile is stored under a single key.
        Gson().toJson(serializeMyself(mySelf)).let {
            // 既存の保存内容は上書きされる
            savePrefAs(getString(R.string.myself_save), it)
        }
    }

    /**
     * 保存されたMySelf情報を読み込む（ローカル）
     */
    fun restoreMyselfFromLocal() {
        // An id already in memory means a profile is loaded or was set at runtime, so restoring
        // never overwrites it.
        if ( mySelf.id == null ) {
            // まだ情報がない場合のみ読み込む
            loadPrefAs(getString(R.string.myself_save), "").let {
                // The load default is an empty string, so a missing key skips parsing and leaves
                // mySelf as it is.
                if ( it.isNotEmpty() ) {
                    // Malformed JSON makes Gson throw JsonSyntaxException, and nothing here
                    // catches it.
                    Gson().fromJson(it, MySelfSave::class.java).apply {
                        mySelf = deserializeMyself(this)
                    }
                }
            }
        }
    }

/**
 * ADJUST計測用
 */

    /** ユーザ登録完了イベント */
    fun adjustSendRegisterEvent() {
        // Each call sends one event with no revenue, so calling it twice records two
        // registrations.
        Adjust.trackEvent(AdjustEvent(Constants.ADJUST_REGISTER_ID))
    }

    /** 購入完了イベント */
    fun adjustSendPurchaseEvent(
        count: String,
        number: String?,
        amount: String,
        price: Double,
        currency: String = "JPY"
    ) {
        // 回数購入を送信
        count.let {
            // The parameters are event tokens: count is always sent, number only when it is
            // non-null, and amount carries the revenue, so one call sends two or three events.
            Adjust.trackEvent(AdjustEvent(it))
        }

        // 人数購入があれば送信
        number?.let {
            Adjust.trackEvent(AdjustEvent(it))
        }

        // 収益購入（金額付き）を送信
        AdjustEvent(amount).apply {
            // setRevenue attaches price in the given currency, JPY by default; for example, 480.0
            // is recorded as 480 JPY.
            setRevenue(price, currency)
            Adjust.trackEvent(this)
        }
    }

/**
 * 内部専用関数宣言
 */

    /** MySelfデータを保存用に変換 */
    private fun serializeMyself(src: MySelf): MySelfSave {

        // Arguments are positional and must follow MySelfSave's constructor order, so adding a
        // field to MySelf needs matching changes here, in deserializeMyself and in MySelfSave.
        return MySelfSave(
                    src.id,
                    src.target,
                    src.name,
                    src.serial,
                    src.token,
                    src.sex.id,
                    src.registered,
                    src.purchaser,
                    src.active,
                    src.push,
                    src.msgPush,
                    src.cityDisplay,
                    src.maintenance,
                    src.tokenRefresh
                )
    }

    /** MySelfデータを保存用から変換 */
    private fun deserializeMyself(src: MySelfSave): MySelf {

        // UserSex.fromId turns the stored id back into the enum value, reversing the src.sex.id
        // step in serializeMyself.
        return MySelf(
                src.id,
                src.target,
                src.name,
                src.serial,
                src.token,
                UserSex.fromId(src.sexId),
                src.registered,
                src.purchaser,
                src.active,
                src.push,
                src.msgPush,
                src.cityDisplay,
                src.maintenance,
                src.tokenRefresh
            )
    }

    /**
     * Adjust's session tracking depends on the resume and pause of every activity being forwarded
     * here; the other callbacks do nothing.
     */
    private class ApplicationLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity ) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity ) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
            // Ignore.
        }

        override fun onActivityStopped(activity: Activity) {
            // Ignore.
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // Ignore
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Ignore
        }
    }
}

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
    // isLong defaults to true and gives LENGTH_LONG; false gives LENGTH_SHORT.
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
    // normal picks a slide-in from the right, otherwise from the bottom, while the current
    // activity holds still through activity_fix.
    val animIn: Int = if (normal) R.anim.activity_slidein_from_right else R.anim.activity_slidein_from_bottom

    this.startActivity(intent)
    // The transition is set right after startActivity: API 34+ uses overrideActivityTransition,
    // and older versions use the deprecated pending-transition call.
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
    // The current activity is finished only after the open transition is set, so the animation
    // still plays.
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
    // Only the open animation is set here, so it must be called right after a startActivity or
    // finish made elsewhere.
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

    // finish comes first so the close transition applies to this exit: the leaving activity slides
    // right or down while the one beneath stays fixed.
    finish()
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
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
