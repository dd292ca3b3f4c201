/*
 * Fetches the current user's tickets. getDefaultParams sends only the user id. parseTicket turns
 * the ticket_list array of the reply into Ticket objects, keeping the array order. A reply without
 * ticket_list yields an empty list rather than an error.
 */
package xyz.melranor.app.pparo.model.net

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.LoginBonusType
import xyz.melranor.app.pparo.model.entity.Ticket

class TicketClient(application: AppCommon) : ApiClientBase(application) {
    val pathDefault: String = "/ticket"
    private val jbkTicketList: String = "ticket_list"
    private val jkTicketKind: String = "ticket_kind"
    private val jkOriginCount: String = "origin_count"
    private val jkRemainCount: String = "remain_count"
    private val jkTicketExpire: String = "ticket_expire"

    override fun getDefaultParams(): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id
    )

    /**
     * Perform to parsing ApiResponse
     */
    fun parseTicket(json: JSONObject): ArrayList<Ticket> {
        val ticketList: ArrayList<Ticket> = arrayListOf()

        json.let {
            if (it.has(jbkTicketList)) {
                val jArray: JSONArray = it.getJSONArray(jbkTicketList)
                for (i in 0 until jArray.length()) {
                    val jTicket: JSONObject = jArray.getJSONObject(i)

                    // When fromId returns null for a kind id, the ticket is treated as COIN_GRANT
                    // instead of being skipped.
                    val ticketKind: LoginBonusType = LoginBonusType.fromId(jTicket.getInt(jkTicketKind)) ?: LoginBonusType.COIN_GRANT
                    // Every entry must have all four keys. A missing or non-numeric value makes
                    // JSONObject throw, which aborts the whole list, not just that entry.
                    val originCount: Int = jTicket.getInt(jkOriginCount)
                    val remainCount: Int = jTicket.getInt(jkRemainCount)
                    // The expiry is kept as the raw string from the server, with no date parsing.
                    val expiredAt: String = jTicket.getString(jkTicketExpire)
                    val eachTicket = Ticket(ticketKind, originCount, remainCount, expiredAt)

                    ticketList.add(eachTicket)
                }
            }
        }

        return ticketList
    }
}
