/*
 * Pairs each bonus kind with a numeric id and its display text; fromId returns null rather than a
 * default when no id matches.
 */
package xyz.melranor.app.pparo.enumerate

enum class LoginBonusType(
    val id: Int,
    val text: String
) {
    /** 無料ポイント */
    COIN_GRANT(1, "無料ポイント"),

    /** チャット送信 */
    SEND_FREE(2, "チャット送信"),

    /** いいね送信 */
    FAVORITE_FREE(3, "いいね送信");

    companion object {
        fun fromId(id: Int): LoginBonusType? {
            return values().find { it.id == id }
        }
    }
}
