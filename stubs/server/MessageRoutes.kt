// Stand-in for the app's API server: the chat messages, i.e. the conversation log, images
// (masked until unmasked with points), sending (chat ticket or points) and the one-time answer
// of a sample user to each message it receives.
package stubs.server

internal fun ApiServer.messageRoutes() {
    route("/message/defaultExcludeImage") { r ->
        val u = r.me()
        val t = r.target(u)
        val loaded = r.ids("msg_loaded_image").toSet()
        val list = conversation(u, t)
        list.filter { it.to == u.id }.forEach { it.read = true }
        r.ok(u, "target_name" to t.nickname, "target_photo" to state.photoOf(t), "msg_list" to list.map { m ->
            jobj("msg_id" to m.id, "is_mine" to (m.from == u.id), "is_text" to m.isText,
                "is_unread" to !m.read, "is_browsable" to browsable(u, m), "is_deleted" to false,
                "is_delay_load" to (!m.isText && m.id !in loaded), "msg_time" to m.time.format(ServerState.timeFmt),
                "msg_data" to (m.text ?: ""))
        })
    }

    // The picture as the log shows it: the original when browsable, else a pixelated copy.
    route("/message/logImage") { r ->
        val u = r.me()
        val m = ownImage(r, u)
        r.ok(u, "image_log" to if (browsable(u, m)) m.image else Images.masked(m.image!!))
    }

    route("/message/browseImage") { r ->
        val u = r.me()
        val m = ownImage(r, u)
        if (!browsable(u, m)) throw Fail("この画像はまだ表示できません", u)
        r.ok(u, "image_origin" to m.image)
    }

    // msg_kind 1 text / 2 image (send_data Base64). Costs a chat ticket or costs.message points;
    // free towards the information account.
    route("/message/send") { r ->
        val u = r.me()
        val t = r.target(u)
        if (state.blocked(u.id, t.id) || !t.active) throw Fail("このユーザーにはメッセージを送信できません", u)
        val data = r.str("send_data")
        val image = r.int("msg_kind", 1) == 2
        val limit = if (t.info) state.limits.informationMsgLength else state.limits.messageLength
        when {
            image && Images.decode(data) == null -> throw Fail("画像を読み込めませんでした", u)
            !image && data.isBlank() -> throw Fail("メッセージを入力してください", u)
            !image && data.length > limit -> throw Fail("メッセージは${limit}文字以内で入力してください", u)
        }
        val (short, ticket) = if (t.info) false to false else state.pay(u, state.costs["message"] ?: 0, 2)
        if (!short) {
            val m = state.addMessage(u.id, t.id, if (image) null else data, if (image) data else null)
            if (t.seed) {
                m.read = true
                state.addMessage(t.id, u.id, reply(t, m.text), null)
            }
        }
        r.ok(u, "point_short" to short, "use_ticket" to ticket)
    }

    // Makes a received picture browsable for costs.unmask points (once).
    route("/message/unmask") { r ->
        val u = r.me()
        val m = ownImage(r, u)
        val short = if (browsable(u, m)) false else state.pay(u, state.costs["unmask"] ?: 0).first
        if (!short) m.unmasked = true
        r.ok(u, "point_short" to short)
    }
}

private fun ApiServer.conversation(u: User, t: User): List<Message> =
    state.messages.filter { (it.from == u.id && it.to == t.id) || (it.from == t.id && it.to == u.id) }.sortedBy { it.id }

private fun browsable(u: User, m: Message) = m.isText || m.from == u.id || m.unmasked

/** The image message `msg_id` of a conversation of [u]. */
private fun ApiServer.ownImage(r: Req, u: User): Message =
    state.messages.firstOrNull { it.id == r.long("msg_id") && !it.isText && (it.from == u.id || it.to == u.id) }
        ?: throw Fail("画像が見つかりません", u)

/** A sample user's answer, built from the message it answers. */
private fun reply(from: User, text: String?): String =
    "${from.nickname}です。" + (text?.let { "「${it.trim().take(20)}」、ありがとうございます。" } ?: "写真ありがとうございます。")
