/*
 * Builds the parameters for the personal setting screen, for adding and releasing blocks, and for
 * snitch reports. Each list is keyed by the current user and a target user. The reply is read only
 * for whether the target is blocked.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon

class PersonalSettingClient(application: AppCommon) : ApiClientBase(application)
{
    val pathDefault = "/personalSetting"
    val pathAddBlock = "/block/add"
    val pathReleaseBlock = "/block/release"
    val pathSnitch = "/personalSetting/snitch"

    /*** JSON KEY of DEFAULT API ***/
    private val jkIsBlock = "is_block"

    /*** PARAM of SNITCH ***/
    private val pmSnitch = "snitch_body"

    fun getDefaultParams(target: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmTargetId, target))
    }

    /**
     * Gives the same list as getDefaultParams: the user id, then the target id.
     */
    fun getBlockParams(target: Long): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id), Pair(this.pmTargetId, target))
    }

    /**
     * The report text goes out unchanged under snitch_body.
     */
    fun getSnitchParams(target: Long, snitch: String): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmTargetId, target),
            Pair(this.pmSnitch, snitch)
        )
    }

    /**
     * A reply without is_block counts as not blocked.
     */
    fun parsePersonalSetting(json: JSONObject): Boolean
    {
        return if (json.has(this.jkIsBlock)) json.getBoolean(this.jkIsBlock) else false
    }
}
