/*
 * Builds the request parameters for reading and updating the user's own profile and turns the JSON
 * replies into SelfProfile objects. getDefaultParams serves the plain fetch, and getUpdateParams
 * serves the update path. parseUpdateProfile reuses parseSelfProfile, then adds the first-photo
 * bonus and a report string. Missing response keys fall back to defaults instead of throwing.
 */
package xyz.melranor.app.pparo.model.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import org.json.JSONObject

import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.model.entity.SelfProfile

class SelfProfileClient(application: AppCommon) : ApiClientBase(application) {
    val pathDefault: String = "/selfProfile"
    val pathUpdate: String = "/selfProfile/update"
    /**
     * Keys starting with pm name request parameters and keys starting with jk name response
     * fields; profile_photo and self_comment are used on both sides.
     */
    private val pmProfilePhoto: String = "profile_photo"
    private val pmSelfComment: String = "self_comment"
    private val jkHasPhoto: String = "has_photo"
    private val jkProfilePhoto: String = "profile_photo"
    private val jkSelfComment: String = "self_comment"
    private val jkFirstPhoto: String = "first_photo"

    override fun getDefaultParams(): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id
    )

    /**
     * The user id comes from myApp.mySelf, so it must be set before this is called. The photo is
     * passed through myApp.bitmapToBase64 so that it travels as text.
     */
    fun getUpdateParams(photo: Bitmap?, nickname: String, comment: String): List<Pair<String, Any?>> = listOf(
        pmUserId to myApp.mySelf.id,
        pmProfilePhoto to myApp.bitmapToBase64(photo),
        pmNickname to nickname,
        pmSelfComment to comment
    )

    /**
     * Perform to parsing ApiResponse
     */
    fun parseSelfProfile(json: JSONObject): SelfProfile {
        // Each field is read only when its key is present, so a missing has_photo gives false and
        // a missing self_comment gives "". A present key holding the wrong type still makes
        // JSONObject throw.
        val hasPhoto: Boolean = json.let { if (it.has(jkHasPhoto)) it.getBoolean(jkHasPhoto) else false }
        val comment: String = json.let { if (it.has(jkSelfComment)) it.getString(jkSelfComment) else "" }
        // With no profile_photo key, the bundled ic_nophoto drawable is decoded, so a picture is
        // supplied even when hasPhoto is false.
        val profilePhoto: Bitmap = json.let {
            if (it.has(jkProfilePhoto)) {
                myApp.base64ToBitmap(it.getString(jkProfilePhoto))
            } else {
                BitmapFactory.decodeResource(myApp.resources, R.drawable.ic_nophoto)
            }
        }

        return SelfProfile(hasPhoto, 0, profilePhoto, comment)
    }

    fun parseUpdateProfile(json: JSONObject): Pair<SelfProfile, String> {
        val profile: SelfProfile = parseSelfProfile(json).also {
            // Sets the bonus from first_photo after the shared parse, or 0 when the update reply
            // has no such key.
            it.firstBonus = json.let { if (it.has(jkFirstPhoto)) it.getInt(jkFirstPhoto) else 0 }
        }
        // The report text is returned beside the profile and is empty when the reply carries none.
        val report: String = json.let { if (it.has(jkReport)) it.getString(jkReport) else "" }

        return Pair(profile, report)
    }
}
