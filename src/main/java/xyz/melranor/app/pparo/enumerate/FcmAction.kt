/*
 * Maps a numeric id to the screen to open, falling back to NONE when the id matches no entry.
 */
package xyz.melranor.app.pparo.enumerate

enum class FcmAction(val id: Int) {
    NONE(1),    //なし
    TOP_OPEN(2), //トップ画面にして開く
    INFO_OPEN(3), //便り一覧画面にして開く
    MSG_OPEN(4); //メッセージ画面にして開く

    companion object {
        fun fromId(id: Int): FcmAction {
            return values().find { it.id == id }
                ?: NONE
        }
    }
}
