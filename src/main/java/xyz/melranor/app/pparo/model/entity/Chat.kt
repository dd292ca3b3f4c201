package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

import xyz.melranor.app.pparo.enumerate.UserSex

/**
 * Represents a chat with another user, with the partner's profile summary and unread count
 */
data class Chat(
	val target: Long,
	val name: String,
	val photo: Bitmap,
	val pref: String,
	val city: String,
	val age: Int,
	val sex: UserSex,
	var comment: String,
	var unread: Int,
	val isInfo: Boolean)
