/*
 * Value record keyed by a Long target with a non-null photo and fixed profile fields. Only isBoth
 * can change after creation.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap
import xyz.melranor.app.pparo.enumerate.UserSex

data class FavoriteSend(
    val target: Long,
    val photo: Bitmap,
    val name: String,
    val pref: String,
    val city: String,
    val age: Int,
    val sex: UserSex,
    var isBoth: Boolean
)
