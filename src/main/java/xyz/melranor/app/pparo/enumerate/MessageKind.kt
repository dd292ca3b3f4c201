package xyz.melranor.app.pparo.enumerate

/**
 * メッセージ種別
 *  @property TEXT テキスト
 *  @property IMAGE 添付画像
 */
enum class MessageKind(
    val id: Int
) {
    /**
     * The id values 1 and 2 identify the message kind as a number; keep them unchanged when adding
     * kinds.
     */
    TEXT(1),
    IMAGE(2);
}
