/*
 * Immutable user record with photo and profile fields; only bookmark is var, so it can change in
 * place.
 */
package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap
import xyz.melranor.app.pparo.enumerate.UserSex

data class SearchUser(
  val target: Long,
  val photo: Bitmap,
  val name: String,
  val pref: String,
  val city: String,
  val age: Int,
  val sex: UserSex,
  val comment: String,
  var bookmark: Boolean)
