/*
 * Message record whose flags are fixed except isDelayLoad; data pairs an optional string with an
 * optional bitmap.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

data class Message (val id: Long, val isMine: Boolean, val isText: Boolean, val isUnread: Boolean, val isBrowsable: Boolean, val isDeleted: Boolean, var isDelayLoad: Boolean, val time: String, var data: Pair<String?, Bitmap?>)
