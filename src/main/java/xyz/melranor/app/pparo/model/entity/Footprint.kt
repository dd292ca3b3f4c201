/*
 * Value record for a Long target holding name, non-null photo, location, age, sex and comment.
 * Only past, a plain String, can be reassigned after creation.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap
import xyz.melranor.app.pparo.enumerate.UserSex

data class Footprint(
    val target: Long,
    val name: String,
    val photo: Bitmap,
    val pref: String,
    val city: String,
    val age: Int,
    val sex: UserSex,
    val comment: String,
    var past: String,
)
