/*
 * Builds the parameters for the initial and serial-check requests and reads the check result from
 * the response.
 */
package xyz.melranor.app.pparo.model.net

import android.os.Build
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.Constants

class InitialClient(application: AppCommon) : ApiClientBase(application) {

    val pathInitial = "/initial"
    val pathCheck = "$pathInitial/check"

    private val pmDevice = "device_id"
    private val pmUserSerial = "user_serial"
    private val pmOsVersion = "os_version"
    private val pmProductName = "product_name"
    private val pmAppVersion = "app_version"
    private val pmAppBuild = "app_build"
    private val jkCheck = "serial_check"

    /**
     * The OS release and product name are read from Build each call. The app version and build
     * number are fixed literals, so they are sent unchanged until they are edited in this method.
     */
    fun getInitialParams(serial: String): List<Pair<String, Any>> {
        val osVersion = Build.VERSION.RELEASE
        val productName = Build.PRODUCT
        return listOf(
            pmDevice to Constants.DEVICE_ID,
            pmUserSerial to serial,
            pmOsVersion to osVersion,
            pmProductName to productName,
            pmAppVersion to "3.0",
            pmAppBuild to 8
        )
    }

    fun getCheckParams(serial: String): List<Pair<String, Any>> =
        listOf(
            pmUserSerial to serial
        )

    /**
     * Returns null when serial_check is absent, so callers can tell a missing answer apart from
     * false. A value that is neither a boolean nor the string true or false makes getBoolean
     * throw.
     */
    fun parseCheck(json: JSONObject): Boolean? {
        if (!json.has(jkCheck)) {
            return null
        }
        return json.getBoolean(jkCheck)
    }
}
