/*
 * Profile record; only firstBonus is var, so it can be updated in place.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

data class SelfProfile(
    val hasPhoto: Boolean,
    var firstBonus: Int,
    val photo: Bitmap,
    val comment: String
)
