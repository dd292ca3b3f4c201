/*
 * Pairs an entry id with a target user's id and that user's photo, name, pref, city, age and sex.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

import xyz.melranor.app.pparo.enumerate.UserSex

data class Block(
	val id: Long,
	val target: Long,
	val photo: Bitmap,
	val name: String,
	val pref: String,
	val city: String,
	val age: Int,
	val sex: UserSex)
