/*
 * Every field has a default, so System() alone yields all limits; copy() can override single
 * values.
 */
package xyz.melranor.app.pparo.model.entity

data class System(
    val nicknameLength: Int = 10,
    val commentLength: Int = 150,
    val messageLength: Int = 150,
    val informationMsgLength: Int = 500,
    val snitchLength: Int = 500,
    val profImageSize: Int = 640,
    val msgImageSize: Int = 640,
    val isRankNothing: Boolean = false
)
