/*
 * Has the same fields as Block: an entry id plus the target user's id, photo and profile fields.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

import xyz.melranor.app.pparo.enumerate.UserSex

data class Bookmark(
	val id: Long,
	val target: Long,
	val photo: Bitmap,
	val name: String,
	val pref: String,
	val city: String,
	val age: Int,
	val sex: UserSex) {}
