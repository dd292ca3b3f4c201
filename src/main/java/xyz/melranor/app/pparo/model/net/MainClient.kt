/*
 * Builds the parameters for the main request and reads its response into shared app state and
 * bonus dialogs. parseNewerInfo and parseUnreadCount write straight into myApp. The three bonus
 * parsers each return dialog data, or null when there is nothing to show. None of the parsers
 * changes the JSONObject, so they can be called in any order on the same response.
 */
package xyz.melranor.app.pparo.model.net

import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.LoginBonusType
import xyz.melranor.app.pparo.model.entity.ImageDialogData

class MainClient(application: AppCommon) : ApiClientBase(application) {

    val pathMain = "/main"

    private val pmIsLogin = "is_login"

    private val jkNewerInfo = "newer_info"
    private val jkUnreadCount = "unread_count"
    private val jkRegBonus = "reg_bonus"
    private val jkBirthBonus = "birth_bonus"
    private val jkLoginBonusType = "login_bonus_type"
    private val jkLoginBonusValue = "login_bonus_value"

    fun getDefaultParams(isLogin: Boolean): List<Pair<String, Any?>> =
        listOf(
            pmUserId to myApp.mySelf.id,
            pmIsLogin to if (isLogin) 1 else 0
        )

    fun parseNewerInfo(json: JSONObject) {
        // A missing key resets the stored count to 0 rather than keeping the previous value.
        myApp.newerInfo = if (json.has(jkNewerInfo)) json.getInt(jkNewerInfo) else 0
    }

    fun parseUnreadCount(json: JSONObject) {
        myApp.unread = if (json.has(jkUnreadCount)) json.getInt(jkUnreadCount) else 0
    }

    /**
     * Returns null when reg_bonus is absent or 0. Otherwise the value appears in the welcome
     * message, so 50 shows as 50 points.
     */
    fun parseRegBonus(json: JSONObject): ImageDialogData? {
        if (!json.has(jkRegBonus)) {
            return null
        }
        val regBonus = json.getInt(jkRegBonus)
        if (regBonus == 0) {
            return null
        }
        return ImageDialogData(
            R.drawable.img_bonus_welcome,
            "ようこそ\n${regBonus}ポイントを追加しました。",
            R.color.text_general,
            myApp.getString(R.string.dlg_btn_ok)
        )
    }

    /**
     * Follows the same rule as parseRegBonus: an absent or zero birth_bonus gives no dialog.
     */
    fun parseBirthBonus(json: JSONObject): ImageDialogData? {
        if (!json.has(jkBirthBonus)) {
            return null
        }
        val birthBonus = json.getInt(jkBirthBonus)
        if (birthBonus == 0) {
            return null
        }
        return ImageDialogData(
            R.drawable.img_bonus_birthday,
            "無料ポイントGET!\n${birthBonus}ポイントを追加しました。",
            R.color.text_general,
            myApp.getString(R.string.dlg_btn_ok)
        )
    }

    fun parseLoginBonus(json: JSONObject): ImageDialogData? {
        // Both keys are required. If either is missing, or if fromId finds no LoginBonusType for
        // the type id, no dialog is built.
        if (!json.has(jkLoginBonusType) || !json.has(jkLoginBonusValue)) {
            return null
        }
        val loginBonusType = json.getInt(jkLoginBonusType)
        val loginBonusValue = json.getInt(jkLoginBonusValue)
        val bonus = LoginBonusType.fromId(loginBonusType) ?: return null
        // COIN_GRANT gets the point image and a point message. Every other bonus type gets the
        // ticket image, with the type's text placed before the value.
        val (image, message) = when (bonus) {
            LoginBonusType.COIN_GRANT -> {
                R.drawable.img_bonus_login_point to "無料ポイントGET!\n${loginBonusValue}ポイント追加しました。"
            }
            else -> {
                R.drawable.img_bonus_login_ticket to "クーポンGET!\n${bonus.text}${loginBonusValue}回無料"
            }
        }
        return ImageDialogData(
            image,
            message,
            R.color.text_general,
            myApp.getString(R.string.dlg_btn_ok)
        )
    }
}
