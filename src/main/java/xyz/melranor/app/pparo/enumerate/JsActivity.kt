/*
 * Maps a numeric call id to the screen or feature it requests; fromId scans the entries in order
 * and returns UNKNOWN (id 0) for any id that matches none.
 */
package xyz.melranor.app.pparo.enumerate

enum class JsActivity(val callId: Int) {
    UNKNOWN(0),
    PROFILE(1),     //プロフィール画面
    APPEAL(2),      //アピールデータ
    RANK(3),        //ランク変更
    TICKET(4),      //チケット機能
    HELP(5),        //ヘルプを開く
    COIN(6),        //コイン購入
    INFO(7),        //便り機能
    DELETE(8);      //退会

    companion object {
        fun fromId(id: Int): JsActivity {
            return values().find { id == it.callId }
                ?: UNKNOWN
        }
    }
}
