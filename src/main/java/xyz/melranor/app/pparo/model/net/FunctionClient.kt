/*
 * Builds the parameters for the message-push setting request: the current user id and the on/off
 * flag, sent as 1 or 0.
 */
package xyz.melranor.app.pparo.model.net

import xyz.melranor.app.pparo.AppCommon

class FunctionClient(application: AppCommon) : ApiClientBase(application) {

    val pathMsgPush = "/function/messagePush"

    private val pmMsgPushActive = "msg_push_active"

    fun getMsgPushParams(isActive: Boolean): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmMsgPushActive to if (isActive) 1 else 0
        )
}
