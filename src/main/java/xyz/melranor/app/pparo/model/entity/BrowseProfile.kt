/*
 * Holds one user's full profile for viewing; isFavorite and isBookmark are var so they can change
 * in place, and appeal holds Boolean-String-String triples.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap

import java.util.ArrayList

import kotlin.Triple

import xyz.melranor.app.pparo.enumerate.UserSex

data class BrowseProfile(
	val id: Long,
	val name: String,
	val photo: Bitmap,
	val pref: String,
	val city: String,
	val age: Int,
	val sex: UserSex,
	val comment: String,
	var isFavorite: Boolean,
	var isBookmark: Boolean,
	val appeal: ArrayList<Triple<Boolean, String, String>>)
