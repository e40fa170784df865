// Stand-in for the courier backend, which can't be had here: the in-process HTTP server core
// (lifecycle, routing, request and reply helpers), the object storage that signed upload URLs and
// photo URLs point at, and the few hooks and read-only accessors tests use.
package stub.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory courier backend on a free loopback port: identity (`/v1/identity/courier/...`),
 * operations (`/v1/operations/...`, chat under `/v1/operations/chat/me`) and object storage
 * (`/pixel-bag-photos/...`). Each instance starts from its own fresh seed (see [COURIER_EMAIL]).
 */
class StubServer {
    /** The server's clock; tests may move it forward to expire tokens or sessions. */
    @Volatile var clock: Clock = Clock.systemUTC()

    internal val lock = Any()
    internal val state = State(now())
    @Volatile internal var origin = ""
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = ArrayList<Route>()
    private val failures = HashMap<String, ArrayDeque<Pair<Int, String?>>>()

    init {
        identityRoutes()
        operationsRoutes()
        gpsRoutes()
        chatRoutes()
        storageRoutes()
    }

    /** Binds 127.0.0.1 on a free port and returns the origin, e.g. "http://127.0.0.1:41234/". */
    @Synchronized
    fun start(): String {
        check(http == null) { "already started" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { serve(it) }
        server.start()
        http = server
        executor = pool
        origin = "http://127.0.0.1:${server.address.port}"
        return "$origin/"
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    // ---- Test hooks ----

    /** The next [times] requests to [path] (e.g. "/v1/operations/hubs") fail with [status]. */
    fun failNext(path: String, status: Int, times: Int = 1, error: String? = null) = synchronized(lock) {
        val key = if (path.startsWith("/")) path else "/$path"
        repeat(times) { failures.getOrPut(key) { ArrayDeque() }.addLast(status to error) }
    }

    /** Billing stand-in: only test code marks a deposit order paid. False if no such open order. */
    fun markDepositPaid(orderId: String): Boolean = synchronized(lock) {
        val order = state.accounts.flatMap { it.deposits }.firstOrNull { it.id == orderId && it.status == "open" }
            ?: return false
        order.status = "paid"
        order.paidAt = now()
        true
    }

    /** Posts a staff message into the account's chat thread; returns its sequence. */
    fun postStaffReply(accountEmail: String, text: String): Long = synchronized(lock) {
        addMessage(account(accountEmail), "staff", STAFF_NAME, text, newId(), emptyList()).sequence
    }

    /** Ends the account's active shift as the backend would on its own (closing photos then due). */
    fun endActiveShift(accountEmail: String): String? = synchronized(lock) {
        val shift = account(accountEmail).shifts.firstOrNull { it.endedAt == null } ?: return null
        shift.endedAt = now()
        shift.closure = "automatic"
        shift.id
    }

    fun setBagOnline(accountEmail: String, online: Boolean) = synchronized(lock) {
        val bag = checkNotNull(account(accountEmail).custody).bag
        bag.online = online
        bag.lastSeen = now()
    }

    fun disableAccount(accountEmail: String) = synchronized(lock) { account(accountEmail).disabled = true }

    // ---- Read-only accessors ----

    fun accountId(accountEmail: String): String = synchronized(lock) { account(accountEmail).id }

    fun depositOrderIds(accountEmail: String): List<String> =
        synchronized(lock) { account(accountEmail).deposits.map { it.id } }

    /** Distinct points received for a location session (0 if unknown). */
    fun pointsReceived(sessionId: String): Int = synchronized(lock) {
        state.accounts.firstNotNullOfOrNull { it.tracking[sessionId] }?.points?.size ?: 0
    }

    /** Push subscriptions of the account: installation id to FCM id. */
    fun pushSubscriptions(accountEmail: String): Map<String, String> =
        synchronized(lock) { account(accountEmail).push.toMap() }

    /** The account's chat messages in the JSON shape the API serves, oldest first. */
    fun chatMessages(accountEmail: String): List<JSONObject> = synchronized(lock) {
        val account = account(accountEmail)
        account.chat.messages.map { messageJson(account, it) }
    }

    companion object {
        const val COURIER_EMAIL = "courier@pixel.test"
        const val COURIER_PASSWORD = "parcel-rider-7"
        const val NEW_COURIER_EMAIL = "newcourier@pixel.test"
        const val NEW_COURIER_PASSWORD = "first-login-1"
        const val GPS_EMAIL = "gps@pixel.test"
        const val GPS_PASSWORD = "gps-pilot-1"
    }

    // ---- Core ----

    internal fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

    internal fun account(email: String) =
        requireNotNull(state.accounts.firstOrNull { it.email == email.trim().lowercase() }) { "no account $email" }

    /** Registers a handler; "{}" in [pattern] matches one path segment, passed in [Req.params]. */
    internal fun route(method: String, pattern: String, handler: (Req) -> Reply) {
        routes += Route(method, Regex(pattern.replace("{}", "([^/]+)")), handler)
    }

    /** The server-relative path of a URL this server handed out, or null for any other URL. */
    internal fun pathOf(url: String): String? =
        url.takeIf { it.startsWith("$origin/") && '?' !in it && '#' !in it }?.removePrefix(origin)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            }
            val request = Req(exchange.requestMethod, uri.rawPath, query, exchange.requestHeaders, exchange.requestBody.readBytes())
            synchronized(lock) { dispatch(request) }
        } catch (error: Exception) {
            errorReply(500, "internal_error")
        }
        try {
            reply.headers.forEach { (key, value) -> exchange.responseHeaders.set(key, value) }
            reply.type?.let { exchange.responseHeaders.set("Content-Type", it) }
            exchange.responseHeaders.set("Cache-Control", "no-store")
            if (reply.body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(request: Req): Reply {
        failures[request.path]?.let { queue ->
            val (status, code) = queue.removeFirst()
            if (queue.isEmpty()) failures.remove(request.path)
            return errorReply(status, code ?: defaultCode(status))
        }
        val matching = routes.mapNotNull { route -> route.pattern.matchEntire(request.path)?.let { route to it } }
        if (matching.isEmpty()) return errorReply(404, "not_found")
        val (route, match) = matching.firstOrNull { it.first.method == request.method }
            ?: return errorReply(405, "method_not_allowed")
        request.params = match.groupValues.drop(1)
        return try {
            route.handler(request)
        } catch (failure: HttpFail) {
            errorReply(failure.status, failure.code)
        }
    }

    private fun defaultCode(status: Int) = when (status) {
        401 -> "session_expired"
        403 -> "forbidden"
        409 -> "conflict"
        422 -> "invalid_request"
        429 -> "rate_limited"
        else -> "unavailable"
    }

    // ---- Object storage: signed PUTs and plain GETs under /pixel-bag-photos/ ----

    private fun storageRoutes() {
        route("PUT", "(/pixel-bag-photos/.+)") { request ->
            val path = request.params[0]
            val slot = state.slots[path] ?: fail(403, "access_denied")
            if (request.query["signature"] != slot.signature) fail(403, "signature_mismatch")
            if (request.header("Content-Type")?.substringBefore(';')?.trim() != "image/jpeg") fail(400, "content_type_mismatch")
            if (request.body.size.toLong() != slot.size) fail(400, "size_mismatch")
            state.objects[path] = request.body
            Reply(200, headers = mapOf("ETag" to "\"${request.body.contentHashCode().toUInt()}\""))
        }
        route("GET", "(/pixel-bag-photos/.+)") { request ->
            val bytes = state.objects[request.params[0]] ?: fail(404, "no_such_key")
            Reply(200, bytes, "image/jpeg")
        }
        route("GET", "/checkout/{}") { request ->
            val order = state.accounts.flatMap { it.deposits }.firstOrNull { it.id == request.params[0] }
                ?: fail(404, "not_found")
            val html = "<!doctype html><title>Deposit checkout</title><h1>Equipment deposit</h1>" +
                "<p>Order ${order.id}: £100.00, ${order.status}.</p><p>This is a billing stand-in: no payment is taken here.</p>"
            Reply(200, html.toByteArray(), "text/html; charset=utf-8")
        }
    }
}

internal class Route(val method: String, val pattern: Regex, val handler: (Req) -> Reply)

internal class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Headers,
    val body: ByteArray,
) {
    var params: List<String> = emptyList()

    fun header(name: String): String? = headers.getFirst(name)

    fun json(): JSONObject = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (_: Exception) {
        fail(422, "invalid_json")
    }

    fun int(name: String, default: Int, range: IntRange): Int {
        val raw = query[name] ?: return default
        return raw.toIntOrNull()?.takeIf { it in range } ?: fail(422, "invalid_$name")
    }

    fun uuidParam(index: Int): String = uuidOrNull(params[index]) ?: fail(404, "not_found")
}

internal class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

internal class HttpFail(val status: Int, val code: String) : RuntimeException(code)

internal fun fail(status: Int, code: String): Nothing = throw HttpFail(status, code)

internal fun json(status: Int, value: Any, headers: Map<String, String> = emptyMap()) =
    Reply(status, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

internal fun noContent() = Reply(204)

internal fun errorReply(status: Int, code: String) =
    json(status, JSONObject().put("error", code), if (status == 429) mapOf("Retry-After" to "60") else emptyMap())

// ---- Strict JSON readers: a wrong type is a 422, never a coerced value ----

internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key) as? String

internal fun JSONObject.reqStr(key: String): String = str(key) ?: fail(422, "invalid_$key")

internal fun JSONObject.reqUuid(key: String): String = uuidOrNull(str(key)) ?: fail(422, "invalid_$key")

internal fun JSONObject.reqLong(key: String): Long = when (val value = opt(key)) {
    is Int -> value.toLong()
    is Long -> value
    else -> fail(422, "invalid_$key")
}

internal fun JSONObject.reqNumber(key: String): Double =
    (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: fail(422, "invalid_$key")

internal fun JSONObject.reqStrings(key: String): List<String> {
    val array = opt(key) as? JSONArray ?: fail(422, "invalid_$key")
    return List(array.length()) { array.opt(it) as? String ?: fail(422, "invalid_$key") }
}

internal fun uuidOrNull(value: String?): String? =
    runCatching { java.util.UUID.fromString(value).toString() }.getOrNull()?.takeIf { it == value?.lowercase() }

internal fun iso(instant: Instant): String = instant.toString()

internal fun isoOrNull(instant: Instant?): Any = instant?.let(::iso) ?: JSONObject.NULL
