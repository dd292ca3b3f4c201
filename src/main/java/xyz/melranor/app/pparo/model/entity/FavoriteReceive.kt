/*
 * Value record keyed by a Long target with name, location, age and sex fixed at creation. The
 * photo may be null and, like isNew, can be reassigned later.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap
import xyz.melranor.app.pparo.enumerate.UserSex

data class FavoriteReceive(
    val target: Long,
    var photo: Bitmap?,
    val name: String,
    val pref: String,
    val city: String,
    val age: Int,
    val sex: UserSex,
    var isNew: Boolean
)
