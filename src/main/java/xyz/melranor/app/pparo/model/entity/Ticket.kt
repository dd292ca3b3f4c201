/*
 * Immutable record; expire stays a String, so no date parsing happens here.
 */
package xyz.melranor.app.pparo.model.entity

import xyz.melranor.app.pparo.enumerate.LoginBonusType

data class Ticket(val kind: LoginBonusType, val origin: Int, val remain: Int, val expire: String)
