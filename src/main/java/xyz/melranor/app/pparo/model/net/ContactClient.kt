/*
 * Supplies the contact API paths and request parameters: the user ID alone by default, or the user
 * ID plus the inquiry text under contact_body.
 */
package xyz.melranor.app.pparo.model.net

import xyz.melranor.app.pparo.AppCommon

class ContactClient(application: AppCommon) : ApiClientBase(application)
{
    val pathDefault = "/contact"
    val pathContact = "/contact/send"

    /*** PARAM of CONTACT ***/
    private val pmContact = "contact_body"

    override fun getDefaultParams(): ApiParam
    {
        return listOf(Pair(this.pmUserId, myApp.mySelf.id))
    }

    fun getContactParams(body: String): ApiParam
    {
        return listOf(
            Pair(this.pmUserId, myApp.mySelf.id),
            Pair(this.pmContact, body)
        )
    }
}
