// Stand-in for the app's API server: the user-to-user side of it, i.e. search, profile view and
// its point charge, likes (favorite), bookmarks, footprints, blocks, reports and the chat
// partner list.
package stubs.server

import com.google.gson.JsonObject

internal fun ApiServer.socialRoutes() {
    // ---- search ------------------------------------------------------------------------------

    route("/search") { r ->
        val u = r.me()
        r.ok(u,
            "pref_list" to state.prefs.values.map { jobj("pref_id" to it.id, "pref_name" to it.name) },
            "category_list" to state.categories.values.map { c ->
                jobj("category_id" to c.id, "category_name" to c.name, "selected" to -1, "label_list" to labelList(c))
            })
    }

    route("/search/doSearch") { r ->
        val u = r.me()
        val ageFrom = r.int("age_from")
        val ageTo = r.int("age_to")
        val area = r.int("area")
        val sex = r.int("sex")
        val photo = r.int("photo")
        val labels = r.ids("appeal").map { it.toInt() }.filter { it > 0 }
        val full = state.users.values.filter { t ->
            !t.info && state.visible(u, t) &&
                (ageFrom < 0 || state.age(t) >= ageFrom) && (ageTo < 0 || state.age(t) <= ageTo) &&
                (area < 0 || t.pref == area) && (sex < 0 || t.sex == sex) &&
                (photo < 0 || (photo == 1) == (t.photo != null)) && labels.all { it in t.appeal.values }
        }.sortedWith(compareByDescending<User> { it.created }.thenByDescending { it.id }).map { it.id }
        val s = state.page(full, r.ids("already"))
        r.ok(u, "search_list" to s.added.map { (_, id) ->
            state.card(state.users.getValue(id), "search", "search_target").with("search_bookmark" to state.bookmarked(u.id, id))
        }, "illegal_list" to s.illegal)
    }

    route("/search/modifySearch") { r ->
        val u = r.me()
        val held = r.ids("already")
        r.ok(u, "bookmark_list" to held.filter { state.bookmarked(u.id, it) },
            "illegal_list" to held.filter { !state.visible(u, state.user(it)) })
    }

    // ---- profile -----------------------------------------------------------------------------

    // Viewing a profile costs costs.browse points once per target (free again afterwards, free
    // for the information account).
    route("/browseProfile/consume") { r ->
        val u = r.me()
        val t = profileOf(r, u)
        val short = if (t.id in u.viewed || t.info) false else state.pay(u, state.costs["browse"] ?: 0).first
        if (!short) u.viewed += t.id
        r.ok(u, "point_short" to short)
    }

    route("/browseProfile") { r ->
        val u = r.me()
        val t = profileOf(r, u)
        if (!t.info) state.visit(u.id, t.id)
        val card = state.card(t, "browse", "browse_id")
        if (t.photo == null) card.remove("browse_photo")
        r.ok(u, *card.entrySet().map { it.key to it.value }.toTypedArray(),
            "is_favorite" to state.liked(u.id, t.id),
            "is_bookmark" to state.bookmarked(u.id, t.id),
            "browse_appeal" to state.categories.values.map { c ->
                val label = t.appeal[c.id] ?: 0
                jobj("appeal_defined" to (label != 0), "appeal_label" to c.name, "appeal_value" to (c.labels[label] ?: ""))
            })
    }

    // ---- likes -------------------------------------------------------------------------------

    route("/favorite/add") { r ->
        val u = r.me()
        val t = r.target(u)
        if (!state.visible(u, t)) throw Fail("このユーザーにはいいねできません", u)
        likeWithPayment(r, u, t)
    }

    route("/favorite/release") { r ->
        val u = r.me()
        val t = r.target(u)
        state.likes.removeIf { it.from == u.id && it.to == t.id }
        r.ok(u)
    }

    route("/favorite/send") { r ->
        val u = r.me()
        val s = state.page(sentLikes(u), r.ids("already"))
        r.ok(u, "send_list" to s.added.map { (_, id) -> sendEntry(u, id) }, "illegal_list" to s.illegal)
    }

    route("/favorite/sendDifference") { r ->
        val u = r.me()
        val held = r.ids("already")
        val s = state.difference(sentLikes(u), held)
        r.ok(u, "send_list" to s.added.map { (pos, id) -> sendEntry(u, id).with("position" to pos) },
            "relation_list" to held.filter { it !in s.illegal }.map { jobj("favorite_target" to it, "favorite_both" to state.liked(it, u.id)) },
            "illegal_list" to s.illegal)
    }

    route("/favorite/receive") { r ->
        val u = r.me()
        r.ok(u, "receive_list" to receivedLikes(u).mapIndexed { i, id -> receiveEntry(u, id, photo = i == 0) })
    }

    route("/favorite/receiveDifference") { r ->
        val u = r.me()
        val s = state.difference(receivedLikes(u), r.ids("already"), paged = false)
        r.ok(u, "receive_list" to s.added.map { (pos, id) -> receiveEntry(u, id, photo = false).with("position" to pos) },
            "illegal_list" to s.illegal)
    }

    route("/favorite/receiveImage") { r ->
        val u = r.me()
        r.ok(u, "favorite_photo" to state.photoOf(r.target(u)))
    }

    // "Sorry": the like stays pending but is no longer new, and goes to the end of the cards.
    route("/favorite/check") { r ->
        val u = r.me()
        val t = r.target(u)
        state.likes.firstOrNull { it.from == t.id && it.to == u.id }?.let { it.seen = true; it.order = state.nextId() }
        r.ok(u, "favorite_photo" to nextPhoto(r))
    }

    // "Nice": like back (like ticket or costs.like points), making the like mutual.
    route("/favorite/accept") { r ->
        val u = r.me()
        val t = r.target(u)
        if (!state.liked(t.id, u.id)) throw Fail("いいねが見つかりません", u)
        likeWithPayment(r, u, t).with("favorite_photo" to nextPhoto(r))
    }

    // ---- bookmarks ---------------------------------------------------------------------------

    route("/bookmark/add") { r ->
        val u = r.me()
        val t = r.target(u)
        if (!state.bookmarked(u.id, t.id)) state.bookmarks += Bookmark(state.nextId(), u.id, t.id, state.now())
        r.ok(u)
    }

    // Accepts either bookmark_id (bookmark list) or target_id (profile screen).
    route("/bookmark/release") { r ->
        val u = r.me()
        val bookmarkId = r.long("bookmark_id")
        val targetId = r.long("target_id")
        state.bookmarks.removeIf { it.owner == u.id && ((bookmarkId != null && it.id == bookmarkId) || (targetId != null && it.target == targetId)) }
        r.ok(u)
    }

    route("/bookmark") { r ->
        val u = r.me()
        val s = state.page(bookmarkTargets(u), r.ids("already"))
        r.ok(u, "bookmark_list" to s.added.map { (_, id) -> bookmarkEntry(u, id) }, "illegal_list" to s.illegal)
    }

    route("/bookmark/difference") { r ->
        val u = r.me()
        val s = state.difference(bookmarkTargets(u), r.ids("already"))
        r.ok(u, "bookmark_list" to s.added.map { (pos, id) -> bookmarkEntry(u, id).with("position" to pos) },
            "illegal_list" to s.illegal)
    }

    // ---- footprints (profile visits to me, newest first) ------------------------------------

    route("/footprint") { r ->
        val u = r.me()
        val visits = visitsTo(u)
        val s = state.page(visits.map { it.visitor }, r.ids("already"))
        r.ok(u, "footprint_list" to s.added.map { (_, id) -> footprintEntry(visits, id) },
            "illegal_list" to s.illegal, "order_list" to footprintOrder(visits, s.order))
    }

    route("/footprint/difference") { r ->
        val u = r.me()
        val visits = visitsTo(u)
        val s = state.difference(visits.map { it.visitor }, r.ids("already"))
        r.ok(u, "footprint_list" to s.added.map { (pos, id) -> footprintEntry(visits, id).with("position" to pos) },
            "illegal_list" to s.illegal, "order_list" to footprintOrder(visits, s.order))
    }

    // ---- blocks and reports ------------------------------------------------------------------

    route("/block") { r ->
        val u = r.me()
        val mine = state.blocks.filter { it.owner == u.id }.sortedByDescending { it.id }
        val s = state.page(mine.map { it.target }, r.ids("already"))
        r.ok(u, "block_list" to s.added.map { (_, id) ->
            state.plainCard(state.users.getValue(id), "block_target").with("block_id" to mine.first { it.target == id }.id)
        })
    }

    route("/block/add") { r ->
        val u = r.me()
        val t = r.target(u)
        if (state.blocks.none { it.owner == u.id && it.target == t.id }) state.blocks += Block(state.nextId(), u.id, t.id, state.now())
        r.ok(u)
    }

    // Accepts either block_id (block list) or target_id (personal setting screen).
    route("/block/release") { r ->
        val u = r.me()
        val blockId = r.long("block_id")
        val targetId = r.long("target_id")
        state.blocks.removeIf { it.owner == u.id && ((blockId != null && it.id == blockId) || (targetId != null && it.target == targetId)) }
        r.ok(u)
    }

    route("/personalSetting") { r ->
        val u = r.me()
        val t = r.target(u)
        r.ok(u, "is_block" to state.blocks.any { it.owner == u.id && it.target == t.id })
    }

    route("/personalSetting/snitch") { r ->
        val u = r.me()
        val t = r.target(u)
        val body = r.str("snitch_body")
        val report = when {
            body.isBlank() -> "通報内容を入力してください"
            body.length > state.limits.snitchLength -> "通報内容は${state.limits.snitchLength}文字以内で入力してください"
            else -> ""
        }
        if (report.isEmpty()) state.snitches += Record(u.id, mapOf("target_id" to t.id.toString(), "snitch_body" to body))
        r.ok(u, "report" to report)
    }

    // ---- chat partner list (ChatClient) ------------------------------------------------------
    // /chat (paging with `already`) and /chat/difference (`already` = all held):
    // chat_list entries {chat_target, chat_photo, chat_name, chat_pref, chat_city, chat_age,
    // chat_sex, chat_comment (last message), chat_unread, chat_is_info, position (difference only)},
    // illegal_list [ids to remove], order_list [the full order of ids],
    // unread_list [{chat_target, chat_unread}] for every id in order_list.

    route("/chat") { r ->
        val u = r.me()
        val s = state.page(chatPartners(u), r.ids("already"))
        r.ok(u, "chat_list" to s.added.map { (_, id) -> chatEntry(u, id) }, *chatExtras(u, s))
    }

    route("/chat/difference") { r ->
        val u = r.me()
        val s = state.difference(chatPartners(u), r.ids("already"))
        r.ok(u, "chat_list" to s.added.map { (pos, id) -> chatEntry(u, id).with("position" to pos) }, *chatExtras(u, s))
    }
}

/** The label_list of an appeal category: {label_id, label_name} entries. */
fun labelList(c: Category) = c.labels.map { (id, name) -> jobj("label_id" to id, "label_name" to name) }

/** Adds keys to an object and returns it. */
fun JsonObject.with(vararg kv: Pair<String, Any?>): JsonObject {
    for ((k, v) in kv) if (v != null) add(k, toJson(v))
    return this
}

/** The profile [u] opens (`target_id`): the information account or a user [u] may see. */
private fun ApiServer.profileOf(r: Req, u: User): User =
    r.target(u).takeIf { it.info || state.visible(u, it) } ?: throw Fail("このユーザーのプロフィールは表示できません", u)

/** [u] likes [t] with a like ticket or costs.like points; free when [u] already likes [t]. */
private fun ApiServer.likeWithPayment(r: Req, u: User, t: User): JsonObject {
    if (state.liked(u.id, t.id)) return r.ok(u, "point_short" to false, "use_ticket" to false)
    val (short, ticket) = state.pay(u, state.costs["like"] ?: 0, 3)
    if (!short) {
        state.like(u.id, t.id)
        state.pushes += Record(t.id, mapOf("title" to "いいね", "message" to "${u.nickname}さんからいいねが届きました",
            "action_id" to "2", "target_id" to u.id.toString()))
    }
    return r.ok(u, "point_short" to short, "use_ticket" to ticket)
}

private fun ApiServer.nextPhoto(r: Req): String? = state.user(r.long("next_id"))?.let { state.photoOf(it) }

private fun ApiServer.sentLikes(u: User): List<Long> =
    state.likes.filter { it.from == u.id && state.visible(u, state.user(it.to)) }.asReversed().map { it.to }

private fun ApiServer.sendEntry(u: User, id: Long): JsonObject =
    state.card(state.users.getValue(id), "favorite", "favorite_target", comment = false).with("favorite_both" to state.liked(id, u.id))

/** Likes to [u] that [u] has not returned yet, in card order. */
private fun ApiServer.receivedLikes(u: User): List<Long> =
    state.likes.filter { it.to == u.id && !state.liked(u.id, it.from) && state.visible(u, state.user(it.from)) }
        .sortedBy { it.order }.map { it.from }

/** Only the card shown first carries its photo; the others come by check, accept or receiveImage. */
private fun ApiServer.receiveEntry(u: User, id: Long, photo: Boolean): JsonObject =
    state.card(state.users.getValue(id), "favorite", "favorite_target", comment = false)
        .with("favorite_new" to (state.likes.firstOrNull { it.from == id && it.to == u.id }?.seen == false))
        .apply { if (!photo) remove("favorite_photo") }

private fun ApiServer.bookmarkTargets(u: User): List<Long> =
    state.bookmarks.filter { it.owner == u.id && state.visible(u, state.user(it.target)) }.sortedByDescending { it.id }.map { it.target }

private fun ApiServer.bookmarkEntry(u: User, id: Long): JsonObject =
    state.plainCard(state.users.getValue(id), "target_id")
        .with("bookmark_id" to state.bookmarks.first { it.owner == u.id && it.target == id }.id)

private fun ApiServer.visitsTo(u: User): List<Visit> =
    state.visits.withIndex().filter { it.value.visited == u.id && state.visible(u, state.user(it.value.visitor)) }
        .sortedWith(compareByDescending<IndexedValue<Visit>> { it.value.time }.thenByDescending { it.index }).map { it.value }

private fun ApiServer.footprintEntry(visits: List<Visit>, id: Long): JsonObject =
    state.card(state.users.getValue(id), "footprint", "footprint_id")
        .with("footprint_time" to visits.first { it.visitor == id }.time.format(ServerState.shortFmt))

private fun footprintOrder(visits: List<Visit>, order: List<Long>) = order.map { id ->
    jobj("footprint_id" to id, "footprint_time" to visits.first { it.visitor == id }.time.format(ServerState.shortFmt))
}

/** Partners with a message either way, latest conversation first. */
private fun ApiServer.chatPartners(u: User): List<Long> =
    state.messages.filter { it.from == u.id || it.to == u.id }
        .groupBy { if (it.from == u.id) it.to else it.from }
        .filter { (id, _) -> state.visible(u, state.user(id)) }
        .entries.sortedByDescending { e -> e.value.maxOf { it.id } }.map { it.key }

private fun ApiServer.chatUnread(u: User, id: Long) = state.messages.count { it.from == id && it.to == u.id && !it.read }

private fun ApiServer.chatEntry(u: User, id: Long): JsonObject {
    val t = state.users.getValue(id)
    val last = state.messages.filter { (it.from == id && it.to == u.id) || (it.from == u.id && it.to == id) }.maxByOrNull { it.id }
    val comment = when {
        last == null -> ""
        last.isText -> last.text ?: ""
        last.from == u.id -> "画像を送信しました"
        else -> "画像が届きました"
    }
    return state.card(t, "chat", "chat_target", comment = false)
        .with("chat_comment" to comment, "chat_unread" to chatUnread(u, id), "chat_is_info" to t.info)
}

private fun ApiServer.chatExtras(u: User, s: Slice): Array<Pair<String, Any?>> = arrayOf(
    "illegal_list" to s.illegal,
    "order_list" to s.order,
    "unread_list" to s.order.map { jobj("chat_target" to it, "chat_unread" to chatUnread(u, it)) }
)
