/*
 * Mutable record whose fields all have defaults, so MySelf() builds one with no arguments.
 */
package xyz.melranor.app.pparo.model.entity

import xyz.melranor.app.pparo.enumerate.UserSex

/**
 * Ids, name, serial and token start null; sex starts MALE, push starts true, and every other flag
 * starts false.
 */
data class MySelf(
        var id:Long? = null,
        var target:Long? = null,
        var name:String? = null,
        var serial:String? = null,
        var token: String? = null,
        var sex: UserSex = UserSex.MALE,
        var registered: Boolean = false,
        var purchaser: Boolean = false,
        var active: Boolean = false,
        var push: Boolean = true,
        var msgPush: Boolean = false,
        var cityDisplay: Boolean = false,
        var maintenance: Boolean = false,
        var tokenRefresh: Boolean = false)
