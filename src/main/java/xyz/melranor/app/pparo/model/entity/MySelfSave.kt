package xyz.melranor.app.pparo.model.entity

import xyz.melranor.app.pparo.enumerate.UserSex

/**
 * value class for handle myself status
 */
data class MySelfSave(

    var id: Long? = null,
    var target: Long? = null,

    var name: String? = null,

    var serial: String? = null,
    var token: String? = null,

    var sexId: Int = UserSex.MALE.id,

    var registered: Boolean = false,

    var purchaser: Boolean = false,

    var active: Boolean = false,
    var push: Boolean = true,

    var msgPush: Boolean = false,

    var cityDisplay: Boolean = false,

    var maintenance: Boolean = false,
    var tokenRefresh: Boolean = false
)
