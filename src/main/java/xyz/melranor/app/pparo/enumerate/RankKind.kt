/*
 * Ranks run from index 0 to 2; fromIndex returns null for any other index.
 */
package xyz.melranor.app.pparo.enumerate

/** ランク区分 */
enum class RankKind(val index: Int) {
    /** 低 */
    LOW(0),

    /** 中 */
    MIDDLE(1),

    /** 高 */
    HIGH(2);

    companion object {
        fun fromIndex(index: Int): RankKind? {
            return values().find { it.index == index }
        }
    }
}
