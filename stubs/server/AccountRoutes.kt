// Stand-in for the app's API server: the account side of it, i.e. /tokenRefresh, /initial,
// /main, registration, model change, own profile, appeal, rank, tickets, information notices,
// push setting and the contact form.
package stubs.server

import com.google.gson.JsonObject
import java.time.LocalDate

internal fun ApiServer.accountRoutes() {
    route("/tokenRefresh") { r ->
        val u = r.me()
        u.token = r.str("registration_token")
        r.ok(u)
    }

    // serial_check rule: true (make a new serial) when the serial is unknown to this server, or
    // when /initial has seen it on more than one product_name (a backup restored onto a second
    // device); false otherwise.
    route("/initial/check") { r ->
        val u = state.userBySerial(r.str("user_serial"))
        r.ok(null, "serial_check" to (u == null || u.products.size > 1))
    }

    route("/initial") { r ->
        val serial = r.str("user_serial").trim()
        if (serial.isEmpty()) throw Fail("シリアルがありません")
        val u = state.userBySerial(serial) ?: state.createUser(serial)
        r.params["product_name"]?.let { u.products += it }
        r.ok(u)
    }

    route("/main") { r ->
        val u = r.me()
        val today = state.today()
        val extra = ArrayList<Pair<String, Any?>>()
        if (u.registered && u.regBonusPending > 0) {
            u.points += u.regBonusPending
            extra += "reg_bonus" to u.regBonusPending
            u.regBonusPending = 0
        }
        val b = u.birthday
        if (u.registered && b != null && b.month == today.month && b.dayOfMonth == today.dayOfMonth && u.birthBonusYear != today.year) {
            val points = state.bonuses["birthday"] ?: 0
            u.birthBonusYear = today.year
            u.points += points
            extra += "birth_bonus" to points
        }
        if (r.int("is_login", 0) == 1 && u.registered && u.lastLoginBonus != today && state.loginBonuses.isNotEmpty()) {
            val bonus = state.loginBonuses[u.loginBonusCount % state.loginBonuses.size]
            u.loginBonusCount++
            u.lastLoginBonus = today
            if (bonus.type == 1) u.points += bonus.value
            else state.tickets += Ticket(u.id, bonus.type, bonus.value, bonus.value, state.now().plusDays(7))
            extra += "login_bonus_type" to bonus.type
            extra += "login_bonus_value" to bonus.value
        }
        r.ok(u, "newer_info" to state.unreadNotices(u), "unread_count" to state.unreadMessages(u), *extra.toTypedArray())
    }

    route("/makeProfile") { r ->
        val u = r.me()
        r.ok(u, "year" to years(state.today()), "prefecture" to state.prefs.values.associate { it.id.toString() to it.name },
            "comment" to state.initialComment)
    }

    route("/makeProfile/city") { r ->
        val u = r.me()
        val pref = state.prefs[r.int("prefecture")] ?: throw Fail("都道府県が正しくありません", u)
        r.ok(u, "city" to pref.cities.mapKeys { it.key.toString() })
    }

    route("/makeProfile/register") { r ->
        val u = r.me()
        val name = r.str("nickname").trim()
        val comment = r.str("comment")
        val pref = state.prefs[r.int("prefecture")]
        val birthday = runCatching { LocalDate.of(r.int("year"), r.int("month"), r.int("day")) }.getOrNull()
        val report = when {
            u.registered -> "すでに登録済みです"
            r.int("sex") !in 1..2 -> "性別を選択してください"
            birthday == null -> "生年月日が正しくありません"
            birthday.plusYears(18).isAfter(state.today()) -> "18歳未満の方はご利用いただけません"
            pref == null -> "都道府県を選択してください"
            r.int("city") !in pref.cities -> "市区町村を選択してください"
            else -> textReport(name, comment)
        }
        if (report.isEmpty()) {
            u.nickname = name
            u.sex = r.int("sex")
            u.birthday = birthday
            u.pref = pref!!.id
            u.city = r.int("city")
            u.comment = comment
            u.registered = true
            u.created = state.now()
            u.regBonusPending = state.bonuses["registration"] ?: 0
            state.notify(u.id, "ご登録ありがとうございます", "<p>${esc(name)}さん、ご登録ありがとうございます。</p><p>プロフィール写真を登録するとボーナスポイントがもらえます。</p>")
            state.infoUser?.let { state.message(it.id, u.id, "${name}さん、はじめまして。運営事務局です。ご不明な点はこちらからお気軽にどうぞ。") }
            state.welcome(u)
        }
        r.ok(u, "report" to report)
    }

    route("/modelChange") { r -> r.ok(r.me(), "year" to years(state.today())) }

    route("/modelChange/request") { r ->
        val u = r.me()
        val name = r.str("nickname").trim()
        val oldId = r.str("old_user_id").trim()
        val others = state.users.values.filter { it.id != u.id && !it.info && it.registered }
        val match = others.firstOrNull { oldId.isNotEmpty() && it.id.toString() == oldId }
            ?: others.firstOrNull { name.isNotEmpty() && it.nickname == name }
        state.modelChanges += Record(u.id, mapOf("nickname" to name, "birthday" to r.str("birthday"), "old_user_id" to oldId,
            "matched" to (match?.id?.toString() ?: "")))
        val report = when {
            name.isEmpty() && oldId.isEmpty() -> "ニックネームまたは以前のユーザーIDを入力してください"
            match == null -> "入力された内容に一致するアカウントが見つかりませんでした。ニックネームやユーザーIDをご確認ください。"
            else -> ""
        }
        r.ok(u, "report" to report)
    }

    route("/selfProfile") { r -> r.me().let { r.ok(it, *selfProfile(it)) } }

    route("/selfProfile/update") { r ->
        val u = r.me()
        val name = r.str("nickname").trim()
        val comment = r.str("self_comment")
        val photo = r.params["profile_photo"]?.takeIf { it.isNotBlank() }
        val report = when {
            photo != null && Images.decode(photo) == null -> "画像を読み込めませんでした"
            else -> textReport(name, comment)
        }
        var bonus = 0
        if (report.isEmpty()) {
            u.nickname = name
            u.comment = comment
            if (photo != null) {
                u.photo = photo
                if (!u.firstPhotoGranted) {
                    u.firstPhotoGranted = true
                    bonus = state.bonuses["first_photo"] ?: 0
                    u.points += bonus
                }
            }
        }
        r.ok(u, *selfProfile(u), "first_photo" to bonus, "report" to report)
    }

    route("/appeal") { r ->
        val u = r.me()
        r.ok(u, "category_list" to state.categories.values.map { c ->
            val labels = listOf(jobj("label_id" to 0, "label_name" to "未設定")) + labelList(c)
            jobj("category_id" to c.id, "category_name" to c.name, "selected" to (u.appeal[c.id] ?: 0), "label_list" to labels)
        })
    }

    // appeal_label: one label id per category in category_list order; 0 (or unknown) = not set.
    route("/appeal/setting") { r ->
        val u = r.me()
        val chosen = r.str("appeal_label").split(',').map { it.trim().toIntOrNull() ?: 0 }
        state.categories.values.forEachIndexed { i, c ->
            val label = chosen.getOrNull(i) ?: 0
            if (label in c.labels) u.appeal[c.id] = label else u.appeal.remove(c.id)
        }
        val complete = state.categories.keys.all { (u.appeal[it] ?: 0) != 0 }
        var points = 0
        if (complete && !u.appealGranted) {
            u.appealGranted = true
            points = state.bonuses["appeal"] ?: 0
            u.points += points
        }
        r.ok(u, "appeal_completion" to complete, "complete_point" to points)
    }

    route("/rank") { r ->
        val u = r.me()
        val steps = state.ranks.sortedBy { it.fav }
        val mine = state.rankOf(u)
        val filled = if (mine == null) 0 else steps.indexOf(mine) + 1
        r.ok(u,
            "my_rank" to Images.banner(java.awt.Color(0xff7043), steps.size, filled),
            "desc_rank" to Images.banner(java.awt.Color(0x42a5f5), steps.size, steps.size),
            "current_fav" to state.favCount(u),
            "rank_list" to steps.map { jobj("rank_key" to it.key, "rank_name" to it.name, "rank_fav" to it.fav) })
    }

    route("/ticket") { r ->
        val u = r.me()
        r.ok(u, "ticket_list" to state.validTickets(u).map {
            jobj("ticket_kind" to it.kind, "origin_count" to it.origin, "remain_count" to it.remain,
                "ticket_expire" to it.expire.format(ServerState.timeFmt))
        })
    }

    route("/information") { r ->
        val u = r.me()
        val list = state.noticesFor(u)
        u.readNotices += list.map { it.id }
        r.ok(u, "info_list" to list.map {
            jobj("info_time" to it.time.format(ServerState.timeFmt), "info_title" to it.title, "info_body" to it.body)
        })
    }

    route("/function/messagePush") { r ->
        val u = r.me()
        u.msgPushActive = r.int("msg_push_active", 1) == 1
        r.ok(u)
    }

    // Contact form (ContactClient): /contact gives system (information_msg_length);
    // /contact/send stores `contact_body`.
    route("/contact") { r -> r.ok(r.me()) }

    route("/contact/send") { r ->
        val u = r.me()
        val body = r.str("contact_body")
        if (body.isBlank()) throw Fail("問い合わせ内容がありません", u)
        if (body.length > state.limits.informationMsgLength) throw Fail("問い合わせ内容が長すぎます", u)
        state.contacts += Record(u.id, mapOf("contact_body" to body))
        r.ok(u)
    }
}

/** {"<year>": "<year>年"} from the latest allowed birth year (18 years old) back to 99. */
private fun years(today: LocalDate): JsonObject =
    jobj(*(today.year - 18 downTo today.year - 99).map { it.toString() to "${it}年" }.toTypedArray())

/** The report for a nickname and self-introduction outside the limits, or "". */
private fun ApiServer.textReport(name: String, comment: String): String = when {
    name.isEmpty() -> "ニックネームを入力してください"
    name.length > state.limits.nicknameLength -> "ニックネームは${state.limits.nicknameLength}文字以内で入力してください"
    comment.length > state.limits.commentLength -> "自己紹介は${state.limits.commentLength}文字以内で入力してください"
    else -> ""
}

private fun selfProfile(u: User): Array<Pair<String, Any?>> =
    arrayOf("has_photo" to (u.photo != null), "profile_photo" to u.photo, "self_comment" to u.comment)

/** HTML escape for user-supplied text. */
fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
