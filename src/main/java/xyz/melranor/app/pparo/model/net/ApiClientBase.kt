/*
 * Shared base for the app's HTTP clients: it sets up Fuel's global manager with the API root and
 * timeouts, checks connectivity, and turns server JSON replies into app state. Subclasses build
 * request parameters from getDefaultParams and pass decoded replies through checkResponse and the
 * parse methods. Those methods write into myApp.mySelf and into the system limits and report text
 * held here. Because parseMySelf and updateToken change the shared mySelf object, parsing any
 * reply changes user state that the whole app sees. updateToken keeps the registration token saved
 * in preferences in step with the server, and uses the tokenRefresh flag on mySelf to retry after
 * a failed upload.
 */
package xyz.melranor.app.pparo.model.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.Constants
import xyz.melranor.app.pparo.MyLog
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.System
import xyz.melranor.app.pparo.showToast

/**
 * Shape of Fuel form parameters: key-to-value pairs whose values may be null.
 */
typealias ApiParam = List<Pair<String, Any?>>

/**
 * Subclasses add their own paths and key names; the protected key constants below are shared with
 * them.
 */
open class ApiClientBase(protected val myApp: AppCommon) {
    // Holds the last report text from parseReport and stays unchanged when a reply has none.
    var report = ""
    // Holds the server limits from the last reply with a system block, and the defaults until
    // then.
    var system = System()

    init {
        // These settings go on Fuel's single shared manager, so constructing any client resets
        // them for every request in the app.
        FuelManager.instance.basePath = Constants.apiRoot
        // The connect timeout is 60,000 ms and the read timeout is 5 minutes (300,000 ms).
        FuelManager.instance.timeoutInMillisecond = 60 * 1000
        FuelManager.instance.timeoutReadInMillisecond = 5 * 60 * 1000
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val connManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities are checked; a missing network counts as
        // offline, and only Wi-Fi, cellular or Ethernet transports count as online.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw: Network? = connManager.activeNetwork
            val actNw = connManager.getNetworkCapabilities(nw) ?: return false
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        } else {
            // Older devices fall back to NetworkInfo, where only the mobile or Wi-Fi types count
            // as online.
            val netInfo = connManager.activeNetworkInfo ?: return false
            netInfo.type == ConnectivityManager.TYPE_MOBILE ||
                    netInfo.type == ConnectivityManager.TYPE_WIFI
        }
    }

    fun isStopStatus(): Boolean {
        // True when the user's state has maintenance on or the account inactive.
        return myApp.mySelf.let { it.maintenance || !it.active }
    }

    // The base parameters are just the current user id, which may be null.
    open fun getDefaultParams(): List<Pair<String, Any?>> = listOf(pmUserId to myApp.mySelf.id)

    fun getUserIdQuery(): String {
        // For example, an id of 42 gives "user_id=42".
        return "$jkUserId=${myApp.mySelf.id}"
    }

    fun checkResponse(json: JSONObject, error: String = ""): Boolean {
        // getBoolean throws a JSONException if success is absent, so every reply passed here must
        // carry it; on failure the fatal text is also required.
        val success = json.getBoolean(jkSuccess)
        if (!success) {
            // The toast joins the generic error string, the caller's extra text and the server's
            // fatal message, in that order.
            myApp.showToast(myApp.getString(R.string.external_error) + error + json.getString(jkFatal))
        }
        return success
    }

    fun parseMySelf(json: JSONObject) {
        // Only keys present in the reply overwrite mySelf; absent keys keep their old values, so a
        // partial reply updates fields one by one.
        if (!json.has(jbkMyself)) {
            return
        }
        val jsonTarget = json.getJSONObject(jbkMyself)
        myApp.mySelf.let {
            if (jsonTarget.has(jkUserId)) {
                it.id = jsonTarget.getLong(jkUserId)
            }
            if (jsonTarget.has(jkNickname)) {
                it.name = jsonTarget.getString(jkNickname)
            }
            if (jsonTarget.has(jkUserSerial)) {
                it.serial = jsonTarget.getString(jkUserSerial)
            }
            if (jsonTarget.has(jkUserSex)) {
                it.sex = UserSex.fromId(jsonTarget.getInt(jkUserSex))
            }
            if (jsonTarget.has(jkUserRegistered)) {
                it.registered = jsonTarget.getBoolean(jkUserRegistered)
            }
            if (jsonTarget.has(jkUserPurchaser)) {
                it.purchaser = jsonTarget.getBoolean(jkUserPurchaser)
            }
            if (jsonTarget.has(jkUserActive)) {
                it.active = jsonTarget.getBoolean(jkUserActive)
            }
            if (jsonTarget.has(jkPushActive)) {
                it.push = jsonTarget.getBoolean(jkPushActive)
            }
            if (jsonTarget.has(jkMsgPushActive)) {
                it.msgPush = jsonTarget.getBoolean(jkMsgPushActive)
            }
            if (jsonTarget.has(jkCityDisplay)) {
                it.cityDisplay = jsonTarget.getBoolean(jkCityDisplay)
            }
            if (jsonTarget.has(jkMaintenance)) {
                it.maintenance = jsonTarget.getBoolean(jkMaintenance)
            }
            if (jsonTarget.has(jkRegistrationToken)) {
                it.token = jsonTarget.getString(jkRegistrationToken)
            }
        }
    }

    fun parseSystem(json: JSONObject) {
        if (!json.has(jbkSystem)) {
            return
        }
        val jsonTarget = json.getJSONObject(jbkSystem)
        // Unlike parseMySelf, all eight keys are required here: a missing one throws before system
        // is replaced, which leaves the old limits in place.
        system = System(
            jsonTarget.getInt(jkNicknameLength),
            jsonTarget.getInt(jkCommentLength),
            jsonTarget.getInt(jkMessageLength),
            jsonTarget.getInt(jkInformationMsgLength),
            jsonTarget.getInt(jkSnitchLength),
            jsonTarget.getInt(jkProfImageSize),
            jsonTarget.getInt(jkMsgImageSize),
            jsonTarget.getBoolean(jkRankNothingAllow)
        )
    }

    fun parseReport(json: JSONObject) {
        if (!json.has(jkReport)) {
            return
        }
        report = json.getString(jkReport)
    }

    fun parseConsume(json: JSONObject): Boolean {
        // A reply without point_short counts as true.
        return if (json.has(jkPointShort)) json.getBoolean(jkPointShort) else true
    }

    fun updateToken() {
        // The flag is cleared before the asynchronous post, and both failure paths set it back to
        // true so a later call tries again; without a user id nothing is sent.
        if (myApp.mySelf.tokenRefresh) {
            myApp.mySelf.id?.let { userId ->
                myApp.mySelf.tokenRefresh = false
                val token =
                    myApp.loadPrefAs(myApp.getString(R.string.registration_token), "")
                // With a blank stored token there is nothing to upload, and the flag stays
                // cleared.
                if (!token.isBlank()) {
                    val params = listOf(
                        jkUserId to userId,
                        jkRegistrationToken to token
                    )
                    pathToken.httpPost(parameters = params)
                        .responseJson { _, res, result ->
                            when (result) {
                                is Result.Success -> {
                                    val json = result.value.obj()
                                    // A reply with success false is treated like a network
                                    // failure, but its myself block is still parsed.
                                    if (!json.getBoolean(jkSuccess)) {
                                        myApp.mySelf.tokenRefresh = true
                                        MyLog.e("登録トークン保存エラー", json.getString(jkFatal))
                                    }
                                    // The myself block can carry the saved token, which updates
                                    // mySelf.token for the comparison in the else branch.
                                    parseMySelf(json)
                                }
                                is Result.Failure -> {
                                    myApp.mySelf.tokenRefresh = true
                                    MyLog.e("登録トークン更新", "通信エラー[${res.statusCode}]")
                                }
                            }
                        }
                }
            }
        } else {
            val token =
                myApp.loadPrefAs(myApp.getString(R.string.registration_token), "")
            // The locally stored token differs from the known one: force a refresh
            if (!token.isBlank() && token != myApp.mySelf.token) {
                myApp.mySelf.tokenRefresh = true
                // The flag is now true, so this call takes the first branch and nests at most one
                // level.
                updateToken()
            }
        }
    }

    // Resolved against Constants.apiRoot, set in init.
    private val pathToken = "/tokenRefresh"
    // Names of parameters sent in requests.
    protected val pmUserId = "user_id"
    protected val pmTargetId = "target_id"
    protected val pmNickname = "nickname"
    protected val pmAlready = "already"

    // Keys read from the top level of reply objects.
    protected val jkSuccess = "success"
    protected val jkFatal = "fatal"
    protected val jkReport = "report"
    protected val jkPosition = "position"

    // The nested user object and the fields parseMySelf reads from it.
    protected val jbkMyself = "myself"
    protected val jkUserId = "user_id"
    protected val jkDevice = "device_id"
    protected val jkNickname = "nickname"
    protected val jkUserSerial = "user_serial"
    protected val jkRegistrationToken = "registration_token"
    protected val jkUserSex = "user_sex"
    protected val jkUserRegistered = "user_registered"
    protected val jkUserPurchaser = "user_purchaser"
    protected val jkUserActive = "user_active"
    protected val jkPushActive = "push_active"
    protected val jkMsgPushActive = "msg_push_active"
    protected val jkCityDisplay = "city_display"
    protected val jkMaintenance = "maintenance"

    // The nested limits object and the eight fields parseSystem requires.
    protected val jbkSystem = "system"
    protected val jkNicknameLength = "nickname_length"
    protected val jkCommentLength = "comment_length"
    protected val jkMessageLength = "message_length"
    protected val jkInformationMsgLength = "information_msg_length"
    protected val jkSnitchLength = "snitch_length"
    protected val jkRankNothingAllow = "rank_nothing_allow"
    protected val jkProfImageSize = "prof_image_size"
    protected val jkMsgImageSize = "msg_image_size"

    protected val jkTargetId = "target_id"
    protected val jkPointShort = "point_short"
    protected val jkUseTicket = "use_ticket"
}
