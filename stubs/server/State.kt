// Stand-in for the app's API server: its in-memory data (users, likes, bookmarks, footprints,
// blocks, messages, notices, tickets, purchases, logs), loaded from seed.json, plus the shared
// helpers that turn that data into list entries, pages and differences.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO

class User(val id: Long, var serial: String, var created: LocalDateTime) {
    var nickname = ""
    var sex = 1
    var birthday: LocalDate? = null
    var pref = 0
    var city = 0
    var comment = ""
    /** Base64 PNG/JPEG, or null for no photo. */
    var photo: String? = null
    var registered = false
    var active = true
    var purchaser = false
    var msgPushActive = true
    var cityDisplay = true
    var token = ""
    var points = 0
    /** category id -> label id (0 = not set). */
    val appeal = LinkedHashMap<Int, Int>()
    /** A sample user run by the server: answers each message once. */
    var seed = false
    /** The staff/information account (chat flagged isInfo). */
    var info = false
    /** Every product_name seen by /initial for this serial. */
    val products = LinkedHashSet<String>()
    var regBonusPending = 0
    var lastLoginBonus: LocalDate? = null
    var loginBonusCount = 0
    var birthBonusYear = 0
    var firstPhotoGranted = false
    var appealGranted = false
    /** Targets whose profile view was already paid for. */
    val viewed = LinkedHashSet<Long>()
    val readNotices = LinkedHashSet<Long>()
}

class Like(val from: Long, val to: Long, var time: LocalDateTime, var order: Long) { var seen = false }
class Bookmark(val id: Long, val owner: Long, val target: Long, val time: LocalDateTime)
class Visit(val visitor: Long, val visited: Long, var time: LocalDateTime)
class Block(val id: Long, val owner: Long, val target: Long, val time: LocalDateTime)
class Message(val id: Long, val from: Long, val to: Long, val text: String?, val image: String?, val time: LocalDateTime) {
    var read = false
    var unmasked = false
    val isText get() = image == null
}
/** [userId] null = for everybody. */
class Notice(val id: Long, val userId: Long?, val title: String, val body: String, val time: LocalDateTime)
class Ticket(val userId: Long, val kind: Int, val origin: Int, var remain: Int, val expire: LocalDateTime)
class Purchase(val userId: Long, val sku: String, val points: Int, val rate: Int)
/** A logged request (purchase errors, inner errors, contacts, reports, model changes, pushes). */
class Record(val userId: Long?, val data: Map<String, String>)

class Pref(val id: Int, val name: String, val cities: LinkedHashMap<Int, String>)
class Category(val id: Int, val name: String, val labels: LinkedHashMap<Int, String>)
class Item(val sku: String, val points: Int, val price: Int)
class RankStep(val key: Int, val name: String, val fav: Int)
class LoginBonus(val type: Int, val value: Int)

/** The input limits: seed.json's `system` object, sent as it is in every response. */
class Limits(val json: JsonObject) {
    val nicknameLength = json["nickname_length"].asInt
    val commentLength = json["comment_length"].asInt
    val messageLength = json["message_length"].asInt
    val informationMsgLength = json["information_msg_length"].asInt
    val snitchLength = json["snitch_length"].asInt
}

/** Result of paging or of a difference request over an ordered id list. */
class Slice(val added: List<Pair<Int, Long>>, val illegal: List<Long>, val order: List<Long>)

class ServerState {
    /** Server-wide maintenance: every reply's myself says so. */
    var maintenance = false
    /** Seed users who like / visit every user that registers (seed "welcome"). */
    val welcomeLikes = ArrayList<Long>()
    val welcomeVisits = ArrayList<Long>()
    val users = LinkedHashMap<Long, User>()
    val likes = ArrayList<Like>()
    val bookmarks = ArrayList<Bookmark>()
    val visits = ArrayList<Visit>()
    val blocks = ArrayList<Block>()
    val messages = ArrayList<Message>()
    val notices = ArrayList<Notice>()
    val tickets = ArrayList<Ticket>()
    val purchases = LinkedHashMap<String, Purchase>()
    val purchaseErrors = ArrayList<Record>()
    val innerErrors = ArrayList<Record>()
    val contacts = ArrayList<Record>()
    val snitches = ArrayList<Record>()
    val modelChanges = ArrayList<Record>()
    /** Pushes the real server would send by FCM (title, message, action_id, target_id). */
    val pushes = ArrayList<Record>()

    lateinit var limits: Limits
    var pageSize = 0
    var purchaseRate = 0
    var startPoints = 0
    val costs = HashMap<String, Int>()
    val bonuses = HashMap<String, Int>()
    var loginBonuses = listOf<LoginBonus>()
    var initialComment = ""
    val prefs = LinkedHashMap<Int, Pref>()
    val categories = LinkedHashMap<Int, Category>()
    val items = LinkedHashMap<String, Item>()
    val ranks = ArrayList<RankStep>()
    val insideUrls = ArrayList<String>()
    private val zone = ZoneId.of("Asia/Tokyo")

    private var nextUserId = 1001L
    private var seq = 1L

    fun now(): LocalDateTime = LocalDateTime.now(zone)
    fun today(): LocalDate = LocalDate.now(zone)
    fun nextId(): Long = seq++

    // ---- members for tests ----------------------------------------------------------------

    fun user(id: Long?): User? = id?.let { users[it] }
    fun userBySerial(serial: String): User? = users.values.firstOrNull { it.serial == serial }
    fun setPoints(id: Long, points: Int) { users.getValue(id).points = points }
    fun setActive(id: Long, active: Boolean) { users.getValue(id).active = active }
    val seedUsers: List<User> get() = users.values.filter { it.seed && !it.info }
    val infoUser: User? get() = users.values.firstOrNull { it.info }

    fun createUser(serial: String): User {
        val u = User(nextUserId++, serial, now())
        u.points = startPoints
        users[u.id] = u
        return u
    }

    /** Gives a newly registered [u] received likes and footprints from the welcome seed users. */
    fun welcome(u: User) {
        welcomeLikes.filter { it in users }.forEach { like(it, u.id) }
        welcomeVisits.filter { it in users }.forEach { visit(it, u.id) }
    }

    /** [from] likes [to] (no charge). */
    fun like(from: Long, to: Long): Like =
        likes.firstOrNull { it.from == from && it.to == to }
            ?: Like(from, to, now(), -nextId()).also { likes += it }

    /** [visitor] views [visited]'s profile: one footprint per pair, moved to now on a repeat. */
    fun visit(visitor: Long, visited: Long): Visit {
        val v = visits.firstOrNull { it.visitor == visitor && it.visited == visited }
        if (v != null) { v.time = now(); visits.remove(v); visits += v; return v }
        return Visit(visitor, visited, now()).also { visits += it }
    }

    /** [from] sends [to] a text (no charge, no auto reply). */
    fun message(from: Long, to: Long, text: String): Message = addMessage(from, to, text, null)

    /** [from] sends [to] a generated photo (masked for [to] until unmasked). */
    fun photoMessage(from: Long, to: Long): Message =
        addMessage(from, to, null, Images.portrait(Color(0x4db6ac), 320))

    fun addMessage(from: Long, to: Long, text: String?, image: String?): Message {
        val m = Message(nextId(), from, to, text, image, now())
        messages += m
        val sender = users[from]
        if (users[to]?.msgPushActive == true) {
            pushes += Record(to, mapOf("title" to "メッセージ", "message" to "${sender?.nickname}さんからメッセージが届きました",
                "action_id" to "4", "target_id" to from.toString()))
        }
        return m
    }

    fun notify(userId: Long?, title: String, body: String): Notice =
        Notice(nextId(), userId, title, body, now()).also { notices += it }

    // ---- relations ----------------------------------------------------------------------------

    fun blocked(a: Long, b: Long) = blocks.any { (it.owner == a && it.target == b) || (it.owner == b && it.target == a) }

    /** Whether [other] may appear in [me]'s lists. */
    fun visible(me: User, other: User?): Boolean =
        other != null && other.id != me.id && other.active && other.registered && !blocked(me.id, other.id)

    fun liked(from: Long, to: Long) = likes.any { it.from == from && it.to == to }
    fun bookmarked(owner: Long, target: Long) = bookmarks.any { it.owner == owner && it.target == target }

    /** [u]'s usable tickets, of [kind] when given. */
    fun validTickets(u: User, kind: Int? = null) =
        tickets.filter { it.userId == u.id && (kind == null || it.kind == kind) && it.remain > 0 && it.expire.isAfter(now()) }

    /**
     * Pays for an action: a ticket of [ticketKind] first, else [cost] points.
     * Returns (pointShort, usedTicket); nothing is taken when short.
     */
    fun pay(u: User, cost: Int, ticketKind: Int = 0): Pair<Boolean, Boolean> {
        if (ticketKind != 0) validTickets(u, ticketKind).minByOrNull { it.expire }?.let { it.remain--; return false to true }
        if (u.points < cost) return true to false
        u.points -= cost
        return false to false
    }

    fun noticesFor(u: User) = notices.filter { it.userId == null || it.userId == u.id }.sortedByDescending { it.id }
    fun unreadNotices(u: User) = noticesFor(u).count { it.id !in u.readNotices }
    fun unreadMessages(u: User) = messages.count { it.to == u.id && !it.read && !blocked(u.id, it.from) }
    fun favCount(u: User) = likes.count { it.to == u.id }
    fun rankOf(u: User): RankStep? = ranks.filter { favCount(u) >= it.fav }.maxByOrNull { it.fav }

    // ---- list entries -----------------------------------------------------------------------

    fun age(u: User): Int = u.birthday?.let { Period.between(it, today()).years } ?: 0
    fun prefName(u: User) = prefs[u.pref]?.name ?: ""
    fun cityName(u: User) = prefs[u.pref]?.cities?.get(u.city) ?: ""
    /** The photo, or a generated no-photo picture where the app requires one. */
    fun photoOf(u: User): String = u.photo ?: Images.noPhoto

    /** Entry keyed `<p>_photo`, `<p>_name`, … as in search/footprint/favorite/chat/browse. */
    fun card(u: User, p: String, idKey: String, comment: Boolean = true): JsonObject = jobj(
        idKey to u.id, "${p}_photo" to photoOf(u), "${p}_name" to u.nickname, "${p}_pref" to prefName(u),
        "${p}_city" to cityName(u), "${p}_age" to age(u), "${p}_sex" to u.sex,
        "${p}_comment" to if (comment) u.comment else null
    )

    /** Entry keyed user_photo, nickname, prefecture, city, age, sex as in block/bookmark. */
    fun plainCard(u: User, idKey: String): JsonObject = jobj(
        idKey to u.id, "user_photo" to photoOf(u), "nickname" to u.nickname, "prefecture" to prefName(u),
        "city" to cityName(u), "age" to age(u), "sex" to u.sex
    )

    /** Paging: the entries of [full] after those [held]; illegal = held ids no longer in [full]. */
    fun page(full: List<Long>, held: List<Long>): Slice {
        val fullSet = full.toSet()
        val heldSet = held.toSet()
        val next = full.filter { it !in heldSet }.take(pageSize)
        val shown = heldSet + next
        return Slice(next.map { -1 to it }, held.filter { it !in fullSet }, full.filter { it in shown })
    }

    /**
     * Difference: the ids of [full] the client lacks, with insert positions computed against the
     * client's list as changed by the earlier inserts. Paged lists only get what lies above the
     * last held entry (or the first page when nothing is held).
     */
    fun difference(full: List<Long>, held: List<Long>, paged: Boolean = true): Slice {
        val index = full.withIndex().associate { it.value to it.index }
        val last = held.mapNotNull { index[it] }.maxOrNull()
        val window = when {
            !paged -> full
            last == null -> full.take(pageSize)
            else -> full.take(last + 1)
        }
        val heldSet = held.toSet()
        val cur = held.toMutableList()
        val added = ArrayList<Pair<Int, Long>>()
        for (id in window) {
            if (id in heldSet) continue
            val mine = index.getValue(id)
            var pos = cur.indexOfFirst { other -> index[other]?.let { it > mine } ?: false }
            if (pos < 0) pos = cur.size
            cur.add(pos, id)
            added += pos to id
        }
        return Slice(added, held.filter { it !in index }, window)
    }

    companion object {
        val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
        val shortFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm")

        /** Reads the seed file. */
        fun load(seedFile: String): ServerState =
            ServerState().apply { seed(JsonParser.parseString(File(seedFile).readText()).asJsonObject) }
    }

    private fun seed(j: JsonObject) {
        limits = Limits(j.getAsJsonObject("system"))
        startPoints = j["start_points"].asInt
        pageSize = j["page_size"].asInt
        purchaseRate = j["purchase_rate"].asInt
        initialComment = j["initial_comment"].asString
        j.getAsJsonObject("costs").entrySet().forEach { (k, v) -> costs[k] = v.asInt }
        j.getAsJsonObject("bonus").entrySet().forEach { (k, v) -> bonuses[k] = v.asInt }
        loginBonuses = j.getAsJsonArray("login_bonus").map { it.asJsonObject.let { o -> LoginBonus(o["type"].asInt, o["value"].asInt) } }
        j.getAsJsonArray("prefectures")?.forEach { e ->
            val o = e.asJsonObject
            val cities = LinkedHashMap<Int, String>()
            o.getAsJsonArray("cities").forEach { c -> cities[c.asJsonObject["id"].asInt] = c.asJsonObject["name"].asString }
            prefs[o["id"].asInt] = Pref(o["id"].asInt, o["name"].asString, cities)
        }
        j.getAsJsonArray("appeal")?.forEach { e ->
            val o = e.asJsonObject
            val labels = LinkedHashMap<Int, String>()
            o.getAsJsonArray("labels").forEach { l -> labels[l.asJsonObject["id"].asInt] = l.asJsonObject["name"].asString }
            categories[o["id"].asInt] = Category(o["id"].asInt, o["name"].asString, labels)
        }
        j.getAsJsonArray("items")?.forEach { e ->
            val o = e.asJsonObject
            items[o["sku"].asString] = Item(o["sku"].asString, o["points"].asInt, o["price"].asInt)
        }
        j.getAsJsonArray("ranks")?.forEach { e ->
            val o = e.asJsonObject
            ranks += RankStep(o["key"].asInt, o["name"].asString, o["fav"].asInt)
        }
        j.getAsJsonArray("inside_urls")?.forEach { insideUrls += it.asString }
        j.getAsJsonObject("welcome")?.let { w ->
            w.getAsJsonArray("likes")?.forEach { welcomeLikes += it.asLong }
            w.getAsJsonArray("visits")?.forEach { welcomeVisits += it.asLong }
        }
        val base = now()
        j.getAsJsonArray("users")?.forEachIndexed { n, e ->
            val o = e.asJsonObject
            val u = User(o["id"].asLong, o["serial"].asString, base.minusDays(30L - n))
            u.nickname = o["nickname"].asString
            u.sex = o.get("sex")?.asInt ?: 1
            u.birthday = o.get("birthday")?.let { LocalDate.parse(it.asString) }
            u.pref = o.get("pref")?.asInt ?: 0
            u.city = o.get("city")?.asInt ?: 0
            u.comment = o.get("comment")?.asString ?: ""
            u.photo = o.get("photo")?.let { Images.portrait(Color(Integer.decode(it.asString)), 240) }
            o.getAsJsonObject("appeal")?.entrySet()?.forEach { (k, v) -> u.appeal[k.toInt()] = v.asInt }
            u.info = o.get("info")?.asBoolean ?: false
            u.registered = true
            u.seed = true
            users[u.id] = u
        }
        j.getAsJsonArray("notices")?.forEach { e ->
            val o = e.asJsonObject
            notices += Notice(nextId(), null, o["title"].asString, o["body"].asString,
                LocalDateTime.parse(o["time"].asString, timeFmt))
        }
    }
}

/** Small real PNG pictures made with AWT, Base64 encoded (no line breaks). */
object Images {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    val noPhoto: String by lazy { portrait(Color(0xbdbdbd), 160) }

    /** A plain face/shoulders picture on [bg]. */
    fun portrait(bg: Color, size: Int): String {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = bg
        g.fillRect(0, 0, size, size)
        g.color = bg.brighter().brighter()
        g.fillOval(size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5)
        g.fillOval(size / 6, size * 3 / 5, size * 2 / 3, size * 3 / 5)
        g.color = bg.darker()
        g.stroke = BasicStroke(size / 40f)
        g.drawRect(size / 40, size / 40, size - size / 20, size - size / 20)
        g.dispose()
        return encode(img)
    }

    /** A horizontal bar picture, e.g. for the rank screen. */
    fun banner(bg: Color, steps: Int, filled: Int): String {
        val img = BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 300, 80)
        for (i in 0 until steps) {
            g.color = if (i < filled) bg else Color.LIGHT_GRAY
            g.fillRect(10 + i * 290 / steps, 20, 290 / steps - 10, 40)
        }
        g.dispose()
        return encode(img)
    }

    /** The masked (pixelated) version of an uploaded picture. */
    fun masked(base64: String): String {
        val src = decode(base64) ?: return noPhoto
        val w = maxOf(1, src.width / 16)
        val h = maxOf(1, src.height / 16)
        val small = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply { drawImage(src, 0, 0, w, h, null); dispose() }
        val out = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            drawImage(small, 0, 0, src.width, src.height, null)
            dispose()
        }
        return encode(out)
    }

    fun decode(base64: String): BufferedImage? = try {
        ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))
    } catch (e: Exception) {
        null
    }

    fun encode(img: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
