/*
 * Maps a numeric id to a sex with its display text; fromId falls back to MALE for an unknown id.
 */
package xyz.melranor.app.pparo.enumerate

/** 性別 */
enum class UserSex(val id: Int,
                   val text: String) {
    /** 男性 */
    MALE(1, "男性"),

    /** 女性 */
    FEMALE(2, "女性");

    companion object {
        fun fromId(id: Int): UserSex {
            return values().find { it.id == id }
                ?: MALE
        }
    }
}
