/*
 * Central constants for server access and tracking. The API root joins a base address, which the
 * pparo.apiBase system property can replace, with a port picked by the USE_STAGING flag, and the
 * serial file name follows the same flag. AppCommon reads the Adjust tokens from here.
 */
package xyz.melranor.app.pparo

/**
 * サーバークライアント、上位構造共通の定数を定義
 */
class Constants {
    /**
     * Companion members serve as static constants, and const values are inlined into callers at
     * compile time, so changing one needs every user to be rebuilt.
     */
    companion object {
        /** プロトコル名を含んだベースURL（JVMのシステムプロパティ pparo.apiBase で差し替え可能） */
        val API_BASE: String = System.getProperty("pparo.apiBase") ?: "https://api.demo-host.example"

        /** シリアルID格納ファイル名 */
        val serialFile: String
            get() = if ( USE_STAGING ) STAGING_SERIAL_FILE else PRODUCTION_SERIAL_FILE

        /** 本番、ステージング環境のAPIベースを生成する */
        val apiRoot: String
            get() = API_BASE + ":" + ( if ( USE_STAGING ) STAGING_PORT else PRODUCTION_PORT )

        /** ステージング環境を使用するか（正式リリースは常にfalse） */
        const val USE_STAGING = false   // Be careful !!!!!!!!!!

        /** 本番、ステージング環境のポート番号 */
        const val PRODUCTION_PORT = 25443
        /**
         * With USE_STAGING false, apiRoot is API_BASE followed by ":25443"; set to true, it ends
         * in ":25442".
         */
        const val STAGING_PORT = 25442

        /** シリアルIDの保存ファイル名（ハッシュ値を入れる） */
        const val PRODUCTION_SERIAL_FILE = "ca91fd762d1c66ada557ef8695c60099"
        /**
         * The staging name is the production name with a stg- prefix, which keeps the serial files
         * of the two environments apart.
         */
        const val STAGING_SERIAL_FILE = "stg-ca91fd762d1c66ada557ef8695c60099"

        /** Adjustのアプリトークン */
        const val ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"

        /** Adjustのイベントトークン */
        const val ADJUST_REGISTER_ID = "YOUR_REGISTER_EVENT_TOKEN"         // ユーザ登録完了イベント
        const val ADJUST_PURCHASE_COUNT = "YOUR_PURCHASE_COUNT_TOKEN"      // 収益購入（回数）
        const val ADJUST_PURCHASE_NUMBER = "YOUR_PURCHASE_NUMBER_TOKEN"    // 収益購入（ユーザ数）
        const val ADJUST_PURCHASE_AMOUNT = "YOUR_PURCHASE_AMOUNT_TOKEN"    // 収益購入（引かれた金額のみ）

        /** その他の定数 */
        const val MAIL_ADDRESS = "info@demo-host.example"
        const val DEFAULT_RATE = 5
        const val APPLICATION_ID = 1
        const val DEVICE_ID = 1
        const val APPLICATION_NAME = "pparo"
        const val OPTION_BLANK = -1
    }
}
