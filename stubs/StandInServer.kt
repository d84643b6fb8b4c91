/*
 * Stand-in for the Jallador phone app's backend, for local runs and tests. It is not the real
 * service: a small working replacement on the JDK's com.sun.net.httpserver, data kept in memory,
 * bound to 127.0.0.1 only. It does the real work from what it is sent (accounts, sessions with
 * expiring access tokens and rotating refresh tokens, family spaces, frames, members, assets with
 * real bytes, thumbnails and checksums, albums, tus-style uploads, ZIP exports, support requests,
 * invitations, pairing, local billing records). Spaces are never paid here: no call, setting or
 * start option makes a purchase or a space paid.
 *
 * Start:  java -cp <test classpath> com.jallador.stubs.StandInServerKt [PORT] [--local-billing] [--access-ttl=SECONDS]
 *         (PORT 0 or none = a free port; it prints "Stand-in server listening on http://127.0.0.1:PORT")
 * Tests:  val server = StandInServer(localBilling = true).start(); server.url; server.stop()
 * Point the app at it with the sign-in page's server field: http://127.0.0.1:PORT (emulator: http://10.0.2.2:PORT).
 *
 * Served paths: /v1/... (the app's API, `{"data": …}` / `{"error": {"code","message"}}`),
 * /storage/uploads/{id} (tus HEAD/PATCH/POST), /media/... (signed media URLs), /auth/local/{id}
 * (the local sign-in provider page), /invite/{token} (an invitation link page), /operator/... below.
 *
 * Operator calls: the frame devices and support staff are outside the app, so a person with curl or
 * a test plays them. No auth; JSON in, `{"data": …}` out.
 *   POST /operator/frames/pairing-code   {name?, frameId?}  a frame shows a pairing code: returns
 *        {frameId, code, expiresAt, qr, deviceToken, refreshToken}. With frameId, an unbound frame gets a new code.
 *   POST /operator/frames/confirm        {code or frameId, syncExisting?}  the frame confirms the claim made with
 *        `POST /v1/frames/claim`: the pairing becomes "bound" and the frame joins the claimant's family space
 *        (with syncExisting, the family's memories are put on it, as its "Sync existing memories" choice does).
 *   POST /operator/frames/{frameId}/end  ends a pairing attempt (the app then offers "Get a new code").
 *   POST /operator/frames/{frameId}/downloads {state?="ready"|"downloading"|"failed", assetIds?, error?}
 *        the frame reports downloads (all its current memories when assetIds is absent); returns the
 *        frame status {downloaded, totalMemories, failed, lastSeenAt} the app polls toward "Memories downloaded".
 *   POST /operator/frames/{frameId}/state {online?, syncEnabled?, appliedSettingsRevision?, applySettings?}
 *        moves a frame's status (online/offline, syncing, settings applied); returns the frame.
 *   GET  /operator/frames/{frameId}      the frame as the device sees it (pairing, content, deliveries).
 *   POST /operator/support-requests      {email or userId, reason, expiresInSeconds?}  support staff ask a
 *        user for preview access; it appears in the app's support-media list.
 *   GET  /operator/support-requests/{id} the request; when granted and not expired, a previewUrl of the allowed memory.
 *   POST /operator/invitations           {frameId, role?="contributor", viewAll?}  makes an invitation
 *        token and link as the frame's owner would (for tests of joining).
 *   POST /operator/processing          {available}  upload processing goes down (completed uploads then fail with
 *        processing_unavailable, as a broken media service would) or comes back (a retried upload is processed again).
 *   POST /operator/sessions/expire       {email or userId}  expires the user's access tokens now (refresh still works).
 */
package com.jallador.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

enum class Auth { USER, OPTIONAL, NONE }

class Route(val method: String, val parts: List<String>, val auth: Auth, val handler: (Call) -> Any?)

/** Routes by method and path segments; `{name}` segments capture. The match with fewest captures wins. */
class Router {
    private val routes = mutableListOf<Route>()

    fun on(method: String, pattern: String, auth: Auth = Auth.USER, handler: (Call) -> Any?) {
        routes += Route(method, pattern.split("/"), auth, handler)
    }

    fun match(method: String, segments: List<String>): Pair<Route, Map<String, String>> {
        val found = routes.mapNotNull { r ->
            if (r.parts.size != segments.size) return@mapNotNull null
            val params = HashMap<String, String>()
            for ((p, s) in r.parts.zip(segments)) {
                if (p.startsWith("{")) { if (s.isEmpty()) return@mapNotNull null; params[p.trim('{', '}')] = s } else if (p != s) return@mapNotNull null
            }
            r to params
        }
        if (found.isEmpty()) throw ApiError(404, "not_found", "No such call: ${segments.joinToString("/")}")
        return found.filter { it.first.method == method }.minByOrNull { it.second.size }
            ?: throw ApiError(405, "method_not_allowed", "$method is not allowed here.")
    }
}

/** One API request as the handlers see it. */
class Call(
    val server: StandInServer, val method: String, val query: Map<String, String>, val body: JsonObject,
    val params: Map<String, String>, val base: String, val userId: String?,
) {
    val store get() = server.store
    val uid: String get() = userId ?: throw ApiError(401, "unauthorized", "Sign in first.")
    operator fun get(name: String): String = params.getValue(name)

    fun opt(name: String): String? =
        (body[name] as? JsonPrimitive)?.takeIf { it.isString || it.longOrNull != null }?.content?.trim()?.takeIf { it.isNotEmpty() }
    fun str(name: String): String = opt(name) ?: throw bad("$name is required.")
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.booleanOrNull
    fun long(name: String): Long? = (body[name] as? JsonPrimitive)?.longOrNull
}

class StandInServer(val localBilling: Boolean = false, val accessTokenTtl: Duration = Duration.ofMinutes(15)) {
    val store = Store(accessTokenTtl)
    private val v1 = Router()
    private val operator = Router()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal var worker: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("The stand-in server is not started.")
    val url: String get() = "http://127.0.0.1:$port"

    init {
        System.setProperty("java.awt.headless", "true")
        apiRoutes(v1)
        operatorRoutes(operator)
    }

    fun start(port: Int = 0): StandInServer {
        check(server == null) { "Already started." }
        val daemon = { r: Runnable -> Thread(r, "stand-in").apply { isDaemon = true } }
        pool = Executors.newCachedThreadPool(daemon)
        worker = Executors.newSingleThreadExecutor(daemon)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64).apply {
            executor = pool
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0); server = null
        worker?.shutdownNow(); pool?.shutdownNow()
        worker?.awaitTermination(2, TimeUnit.SECONDS)
    }

    /** Runs [job] on the background worker (upload processing, export archiving). */
    internal fun later(job: () -> Unit) {
        worker?.execute { runCatching(job).onFailure { it.printStackTrace() } }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/v1/") -> api(ex, path.removePrefix("/v1/"), v1)
                path.startsWith("/operator/") -> api(ex, path.removePrefix("/operator/"), operator)
                path.startsWith("/storage/uploads/") -> tus(ex, decode(path.removePrefix("/storage/uploads/")))
                path.startsWith("/media/") -> media(ex, path)
                path.startsWith("/auth/local/") -> localAuthPage(ex, decode(path.removePrefix("/auth/local/")))
                path.startsWith("/invite/") -> invitePage(ex, decode(path.removePrefix("/invite/")))
                else -> throw ApiError(404, "not_found", "Nothing here. The API is under /v1/.")
            }
        } catch (e: ApiError) {
            runCatching { sendError(ex, e) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { sendError(ex, ApiError(500, "internal_error", e.message ?: "The stand-in failed.")) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, rest: String, router: Router) {
        val method = ex.requestMethod.uppercase()
        val bytes = ex.requestBody.readBytes()
        val body = if (method == "GET" || bytes.isEmpty() || String(bytes).isBlank()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(String(bytes)) }.getOrNull() as? JsonObject
                ?: throw bad("The request body must be a JSON object.", "invalid_json")
        val (route, params) = router.match(method, rest.split("/").map(::decode))
        val data = synchronized(store) {
            val uid = authenticate(ex, route.auth)
            route.handler(Call(this, method, query(ex), body, params, base(ex), uid))
        }
        sendJson(ex, 200, mapOf("data" to data))
    }

    /** The user for this request. USER calls need a live access token; OPTIONAL ones ignore a stale one. */
    private fun authenticate(ex: HttpExchange, auth: Auth): String? {
        if (auth == Auth.NONE) return null
        val uid = store.accessUser(bearer(ex))
        if (auth == Auth.OPTIONAL) return uid
        uid ?: throw ApiError(401, "unauthorized", if (bearer(ex) == null) "Sign in first." else "Your session expired. Please sign in again.")
        val claimed = ex.requestHeaders.getFirst("x-jallador-user")
        if (claimed != null && claimed != uid) throw ApiError(409, "session_changed", "The signed-in account changed.")
        return uid
    }

    internal fun bearer(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifEmpty { null }

    /** Absolute URLs are built from the request's Host, so they work through adb reverse or 10.0.2.2. */
    internal fun base(ex: HttpExchange) = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: url

    internal fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8) }

    internal fun sendJson(ex: HttpExchange, status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
        send(ex, status, js(value).toString().toByteArray(), "application/json; charset=utf-8", headers)

    internal fun sendError(ex: HttpExchange, e: ApiError) =
        sendJson(ex, e.status, mapOf("error" to mapOf("code" to e.code, "message" to (e.message ?: e.code))))

    internal fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (ex.requestMethod.equals("HEAD", true)) {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        }
    }
}

/** Decodes a path segment; '+' stays a plus sign in paths. */
fun decode(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)

fun main(args: Array<String>) {
    val port = args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 0
    val ttl = args.firstOrNull { it.startsWith("--access-ttl=") }?.substringAfter("=")?.toLong()?.let { Duration.ofSeconds(it) }
    val server = StandInServer(localBilling = "--local-billing" in args, accessTokenTtl = ttl ?: Duration.ofMinutes(15)).start(port)
    println("Stand-in server listening on ${server.url}")
    println("Local billing ${if (server.localBilling) "on" else "off"}; access tokens last ${server.accessTokenTtl.seconds} s. Stop with Ctrl-C.")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
