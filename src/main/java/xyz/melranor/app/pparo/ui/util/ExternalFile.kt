/*
 * Saves a serial string to shared external storage and reads it back, in two ways. The first is
 * plain text in a file at a given path, used only after the storage state has been checked. The
 * second encodes the serial in the display name of a small JPEG added through MediaStore. On that
 * route, insertSerialToScopedExternal creates the image, getSerialFromScopedExternal finds its URI
 * by matching the name, and readSerialFromScopedExternal takes the serial from that URI's name.
 * The read functions return an empty string when storage, the file or the URI is absent.
 */
package xyz.melranor.app.pparo.ui.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

import xyz.melranor.app.pparo.Constants

/**
 * 外部ストレージにファイルが保存できるか判断する
 *
 * @return true->書き込み可/false->書き込み不可
 */
fun isExternalStorageWritable(): Boolean {
    // The comparison ignores case, and only the fully mounted state counts as writable.
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(), true))
}

/**
 * 外部ストレージからファイルが読み込めるか判断する
 *
 * @return true->読み込み可/false->読み込み不可
 */
fun isExternalStorageReadable(): Boolean {
    // Both read-write and read-only mounts allow reading.
    val external = Environment.getExternalStorageState()
    return (Environment.MEDIA_MOUNTED.equals(external, true) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(external, true))
}

/**
 * 外部ストレージのファイルにシリアル(アプリ固有識別子)を書き込む(スコープ設定なし)
 *
 * @param[text] 書き込むアプリ固有識別子の値
 * @param[filePath] 外部ストレージ内のファイルパス
 */
fun writeExternalTo(text: String, filePath: String) {
    // 外部ストレージ(SDカード・メモリ)に書き込む
    when (isExternalStorageWritable()) {
        // writeText replaces any existing content; when storage is not writable, the call silently
        // does nothing.
        true -> File(filePath).absoluteFile.writeText(text)
        false -> Unit
    }
}

/**
 * 外部ストレージのファイルからシリアル(アプリ固有識別子)を読み込む(スコープ設定なし)
 *
 * @param[filePath] 外部ストレージ内のファイルパス
 * @return ファイルに書き込まれていたシリアル or 空文字
 */
fun readExternalFrom(filePath: String): String {
    // 外部ストレージ(SDカード・メモリ)から読み込む
    return when (isExternalStorageReadable()) {
        true -> {
            val file = File(filePath).absoluteFile
            return when (file.exists()) {
                // Returns the first non-blank line. For the lines "", "abc", "def" the result is
                // "abc", and a file with only blank lines gives "".
                true -> file.readLines().filter { it.isNotBlank() }.run { if (isEmpty()) "" else get(0) }
                false -> ""
            }
        }
        false -> ""
    }
}

/**
 * 外部ストレージからシリアル(アプリ固有識別子)のファイルを探す(スコープドストレージ設定)
 *
 * @param[resolver] コンテントリゾルバ
 * @param[prefSerial] シリアルのPreferencesの値
 * @return シリアルファイルのURI
 */
fun getSerialFromScopedExternal(resolver: ContentResolver, prefSerial: String): Uri? {
    // contains() with this regex matches anywhere in the display name, so a longer name that holds
    // this pattern also counts.
    val regex = "${Constants.serialFile}_$prefSerial".toRegex() // 読み込みシリアルファイル名のチェック文正規表現

    // 外部ストレージのアクセス先URIを決定
    val collection: Uri = when {
        // From Q onward the collection is addressed by named volume; older versions use the fixed
        // external images URI.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }
        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    // シリアルファイルの存在を走査する
    val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME
    )
    // Newest-first order means the first matching row is the most recently added image.
    val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

    // When the query returns null the block is skipped and the function returns null.
    resolver.query(collection, projection, null, null, sortOrder)?.use {
        val idColumn = it.getColumnIndex(MediaStore.Images.Media._ID)
        val fileColumn = it.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)

        it.moveToFirst()
        while (!it.isAfterLast) {
            val fileName = it.getString(fileColumn)

            // ファイル名の読み込みシリアルファイルに関する物を検出
            if (fileName.contains(regex)) {
                val id = it.getLong(idColumn)
                // The URI is built from the collection plus the row id, in the form that
                // readSerialFromScopedExternal queries.
                return@getSerialFromScopedExternal Uri.withAppendedPath(collection, id.toString())
            }

            it.moveToNext()
        }
    }

    return null
}

/**
 * 外部ストレージ(Picturesディレクトリ)にシリアル(アプリ固有識別子)を書き込む(スコープドストレージ設定)
 *
 * @param[context] コンテキスト
 * @param[serial] 書き込むアプリ固有識別子の値
 * @param[color] ユーザカラー
 */
fun insertSerialToScopedExternal(context: Context, serial: String, color: Int) {
    /** シリアルファイルの設定情報集合 */
    val values = ContentValues().apply {
        // The name takes the form <serialFile>_<serial>.jpg, and readSerialFromScopedExternal
        // recovers the serial from it by splitting.
        put(MediaStore.Images.Media.DISPLAY_NAME, "${Constants.serialFile}_${serial}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The image goes into a pparo folder under Pictures.
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/pparo")
        // IS_PENDING stays true while the bytes are written, so the entry is not yet visible to
        // other apps.
        put(MediaStore.Images.Media.IS_PENDING, true)
    }

    val myResolver = context.contentResolver
    // 書き込み先URIの作成
    myResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
        // Ouputstreamで開いて設定内容で書き込む
        myResolver.openOutputStream(uri)?.use { stream ->
            val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            // The bitmap is filled with the user colour, so the image is a solid 64x64 square.
            canvas.drawRect(0f, 0f, 64f, 64f, Paint().apply { this.color = color })
            // Writes the JPEG at quality 95 into the stream opened on the new entry.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
        // The values are cleared so that the update below changes only IS_PENDING.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, false)
        // Clearing IS_PENDING publishes the finished image. This step is skipped when insert
        // returns null.
        myResolver.update(uri, values, null, null)
    }
}

/**
 * 外部ストレージのシリアルファイル名からシリアル(アプリ固有識別子)を読み込む(スコープドストレージ設定)
 *
 * @param[resolver] コンテントリゾルバ
 * @param[serialUri] シリアルファイルのURI
 * @return ファイル名に含まれていたシリアル or 空文字
 */
fun readSerialFromScopedExternal(resolver: ContentResolver, serialUri: Uri?): String {
    return when (serialUri) {
        // No URI means no serial file was found, so the result is empty.
        null -> ""
        else -> {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME
            )
            resolver.query(serialUri, projection, null, null, null)?.use {
                it.moveToFirst()
                // Splits the name on "_" and "." and takes the second piece. For a name A_B.jpg
                // the pieces are A, B and jpg, giving B.
                it.getString(it.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)).split("_", ".").getOrNull(1) ?: ""
            } ?: ""
        }
    }
}
