// Stand-in for the app's API server (the host behind Constants.apiRoot): the core, i.e. the HTTP
// listener (on this machine only), routing, form parameters and the JSON envelope
// (success/fatal/myself/system), and main() to run it alone.
// The routes live in AccountRoutes.kt, SocialRoutes.kt, MessageRoutes.kt and PageRoutes.kt; the
// in-memory data in State.kt, seeded from seed.json beside this file.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The API server. [publicRoot] is the base written into HTML links; it must contain the app's
 * apiRoot so that the WebViews keep those links inside the app.
 */
class ApiServer(
    val port: Int = 25443,
    val publicRoot: String,
    /** The loopback address to listen on (the host of the app's apiRoot). */
    val bindHost: String
) {
    val state: ServerState = ServerState.load("stubs/server/seed.json")
    private val routes = LinkedHashMap<String, (Req) -> Any>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        accountRoutes()
        socialRoutes()
        messageRoutes()
        pageRoutes()
    }

    internal fun route(path: String, handler: (Req) -> Any) {
        routes[path] = handler
    }

    fun start(): ApiServer {
        if (http != null) return this
        val server = HttpServer.create(InetSocketAddress(bindHost, port), 0)
        server.createContext("/") { ex -> handle(ex) }
        pool = Executors.newCachedThreadPool().also { server.executor = it }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    /** Runs one request on the state (held while it runs); a [Fail] becomes success:false. */
    private fun call(handler: (Req) -> Any, params: Map<String, String>): Any = synchronized(state) {
        try {
            handler(Req(this, params))
        } catch (f: Fail) {
            envelope(false, f.user, "fatal" to f.fatal, *f.extra)
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = "/" + ex.requestURI.rawPath.trim('/')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = parseForm(ex.requestURI.rawQuery) + parseForm(body)
            val handler = routes[path]
            if (handler == null) {
                send(ex, 404, "application/json", json(jobj("success" to false, "fatal" to "unknown path $path")))
                return
            }
            val out = call(handler, params)
            if (out is Html) send(ex, 200, "text/html", out.body)
            else send(ex, 200, "application/json", json(out as JsonElement))
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", json(jobj("success" to false, "fatal" to "server error: $e")))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** success + fatal/extra keys + myself (when the user is known) + the full system object. */
    internal fun envelope(success: Boolean, user: User?, vararg kv: Pair<String, Any?>): JsonObject {
        val o = jobj("success" to success, *kv)
        if (user != null) o.add("myself", myself(user))
        o.add("system", state.limits.json)
        return o
    }

    internal fun myself(u: User) = jobj(
        "user_id" to u.id,
        "nickname" to u.nickname,
        "user_serial" to u.serial,
        "user_sex" to u.sex,
        "user_registered" to u.registered,
        "user_purchaser" to u.purchaser,
        "user_active" to u.active,
        "msg_push_active" to u.msgPushActive,
        "city_display" to u.cityDisplay,
        "maintenance" to state.maintenance,
        "registration_token" to u.token
    )

    companion object {
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        fun json(e: JsonElement): String = gson.toJson(e)

        /** Form/query decoding; a bare key (Fuel's empty value, `&already&`) becomes "". */
        fun parseForm(text: String?): Map<String, String> {
            if (text.isNullOrEmpty()) return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (part in text.split('&')) {
                if (part.isEmpty()) continue
                val eq = part.indexOf('=')
                val key = if (eq < 0) part else part.substring(0, eq)
                val value = if (eq < 0) "" else part.substring(eq + 1)
                out[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
            }
            return out
        }
    }
}

/** HTML body for the WebView GET pages. */
class Html(val body: String)

/** An application error: answered as HTTP 200 with success:false and fatal. */
class Fail(val fatal: String, val user: User? = null, vararg val extra: Pair<String, Any?>) : RuntimeException(fatal)

/** One request: its decoded parameters. */
class Req(val server: ApiServer, val params: Map<String, String>) {
    val state: ServerState get() = server.state

    fun str(key: String): String = params[key] ?: ""
    fun int(key: String, def: Int = -1): Int = params[key]?.trim()?.toIntOrNull() ?: def
    fun long(key: String): Long? = params[key]?.trim()?.toLongOrNull()
    fun ids(key: String): List<Long> = str(key).split(',').mapNotNull { it.trim().toLongOrNull() }

    /** The calling user (`user_id`). */
    fun me(): User = state.user(long("user_id")) ?: throw Fail("ユーザーが見つかりません")

    /** The partner (`target_id`). */
    fun target(me: User): User =
        state.user(long("target_id"))?.takeIf { it.id != me.id } ?: throw Fail("相手のユーザーが見つかりません", me)

    fun ok(user: User?, vararg kv: Pair<String, Any?>): JsonObject = server.envelope(true, user, *kv)
}

/** Builds a JsonObject; null values are left out. */
fun jobj(vararg kv: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in kv) if (v != null) o.add(k, toJson(v))
    return o
}

fun toJson(v: Any?): JsonElement = when (v) {
    null -> com.google.gson.JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), toJson(x)) } }
    else -> JsonPrimitive(v.toString())
}

/** Runs the server alone on this machine: `stubs.server.ApiServerKt [address]`, default 127.0.0.1. */
fun main(args: Array<String>) {
    val host = args.getOrNull(0) ?: "127.0.0.1"
    val server = ApiServer(publicRoot = "http://$host:25443", bindHost = host).start()
    println("stubs.server.ApiServer listening on $host:25443")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
