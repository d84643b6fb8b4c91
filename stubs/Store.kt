// Stand-in for the Jallador app's backend, for local runs and tests (not the real service).
// This file holds the in-memory records, the permission rules and the JSON views the app reads
// (field names as the app's models read them). Every access happens under synchronized(store).
package com.jallador.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val random = SecureRandom()

fun now(): Instant = Instant.now()
fun newId(): String = UUID.randomUUID().toString()
fun token(bytes: Int = 24): String = b64url(ByteArray(bytes).also(random::nextBytes))
fun digits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")
fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
fun sha256Hex(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it) }

/** An error the stand-in answers as `{"error": {"code", "message"}}` with [status]. */
class ApiError(val status: Int, val code: String, message: String) : Exception(message)

fun bad(message: String, code: String = "invalid_request") = ApiError(400, code, message)
fun notFound(what: String = "That item") = ApiError(404, "not_found", "$what was not found.")
fun forbidden(message: String = "You don't have access to this.") = ApiError(403, "forbidden", message)

/** Turns plain Kotlin values (maps, lists, strings, numbers, instants) into JSON. */
fun js(value: Any?): JsonElement = when (value) {
    null, Unit -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(value.truncatedTo(ChronoUnit.MILLIS).toString())
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(value.map { js(it) })
    else -> JsonPrimitive(value.toString())
}

class User(val id: String, var email: String, val createdAt: Instant = now())
class Space(val id: String, var name: String, val ownerId: String, val createdAt: Instant = now()) {
    /** When the space's storage first went over its plan's capacity; null while it fits. */
    var graceStartedAt: Instant? = null
}
class Member(val id: String, val frameId: String, val userId: String, var role: String, var viewAll: Boolean, val createdAt: Instant = now())
class Delivery(var state: String, var error: String?, var updatedAt: Instant = now())
class Token(val userId: String, var expiresAt: Instant)
class Otp(val code: String, val expiresAt: Instant, var attempts: Int = 0)
class LocalAuth(val provider: String, val challenge: String, val redirectUri: String, val email: String?, val expiresAt: Instant)
class OAuthCode(val email: String, val challenge: String, val expiresAt: Instant)

/** A frame device. It exists from the moment it shows a pairing code; `spaceId` is set by a claim. */
class Frame(val id: String, var name: String) {
    var spaceId: String? = null
    var claimedBy: String? = null
    var claimedAt: Instant? = null
    /** unclaimed → awaiting_device_confirmation → bound, or ended. */
    var pairing = "unclaimed"
    var code: String? = null
    var codeExpiresAt: Instant = now()
    var deviceToken = token()
    var deviceRefresh = token()
    var online = false
    var syncEnabled = true
    var lastSeenAt: Instant? = null
    var settings = JsonObject(emptyMap())
    var settingsRevision = 1L
    var appliedSettingsRevision = 0L
    var revision = 1L
    val content = LinkedHashSet<String>()
    val albums = LinkedHashSet<String>()
    val deliveries = HashMap<String, Delivery>()
    val settingsRequests = HashMap<String, Long>()
    /** The crop saved per memory (fit, x, y, zoom, automation, caption). */
    val presentations = HashMap<String, Map<String, Any?>>()
}

class Asset(
    val id: String, val spaceId: String, val uploadId: String, val filename: String, var caption: String,
    val mime: String, val data: ByteArray, val checksum: String, val thumb: ByteArray, val thumbMime: String,
    val uploadedBy: String, val createdAt: Instant = now(),
) {
    var state = "ready"
    var trashedAt: Instant? = null
    val kind get() = if (mime.startsWith("video/")) "video" else "photo"
    val bytes get() = data.size.toLong()
}

class Album(val id: String, val spaceId: String, var name: String, val createdAt: Instant = now()) {
    val assets = mutableListOf<String>()
}

class Upload(
    val id: String, val userId: String, val spaceId: String, val key: String, val filename: String, val mime: String,
    val bytes: Long, val checksum: String, val targets: List<String>, val albumId: String?, val createdAt: Instant = now(),
) {
    var state = "uploading"
    var error: String? = null
    var data = java.io.ByteArrayOutputStream()
    var assetId: String? = null
    var keepOnDowngrade = false
    var updatedAt: Instant = createdAt
    /** Bytes received; a ready upload handed its bytes to its asset. */
    val offset get() = if (state == "ready") bytes else data.size().toLong()
}

class Invitation(val token: String, val frameId: String, val role: String, val viewAll: Boolean, val inviterId: String, val expiresAt: Instant) {
    var acceptedBy: String? = null
}

class Export(val id: String, val userId: String, val requestKey: String, val createdAt: Instant = now()) {
    var state = "queued"
    var phase = "preparing"
    var zip: ByteArray? = null
    var checksum: String? = null
    var name = "jallador-export-${createdAt.toString().take(10)}-${id.take(8)}.zip"
    var attempted = 0
    var skipped = 0
    var total = 0
    var progress = 0
    var error: String? = null
    var expiresAt: Instant? = null
}

class SupportRequest(val id: String, val userId: String, val reason: String, val expiresAt: Instant, val createdAt: Instant = now()) {
    var state = "pending"
    var assetId: String? = null
    var accessExpiresAt: Instant? = null
    var decidedAt: Instant? = null
}

class Purchase(val id: String, val userId: String, val spaceId: String, val tier: String, val period: String, val priceCents: Long, val createdAt: Instant = now()) {
    var state = "pending"
    val receipt = token()
    var cancelAtPeriodEnd = false
    var expiresAt: Instant? = null
    var dismissed = false
    val actionKeys = HashSet<String>()
}

/** The plan every space has here: spaces are never paid on the stand-in. */
const val FREE_CAPACITY = 2L * 1024 * 1024 * 1024
const val FREE_FRAMES = 2L
const val MAX_FILE = 500_000_000L
/** The paid plans' capacity and syncing frames, as the app lists them. Only a test sets a purchase active. */
val PAID_PLANS = mapOf("family" to (200_000_000_000L to 5L), "premium" to (2_000_000_000_000L to 20L))

class Store(val accessTtl: Duration) {
    val users = LinkedHashMap<String, User>()
    val spaces = LinkedHashMap<String, Space>()
    val frames = LinkedHashMap<String, Frame>()
    val members = LinkedHashMap<String, Member>()
    val assets = LinkedHashMap<String, Asset>()
    val albums = LinkedHashMap<String, Album>()
    val uploads = LinkedHashMap<String, Upload>()
    val cancelledKeys = HashSet<String>()
    /** False while upload processing is down (operator): completed uploads then fail until retried. */
    var processingAvailable = true
    val invitations = LinkedHashMap<String, Invitation>()
    val exports = LinkedHashMap<String, Export>()
    val support = LinkedHashMap<String, SupportRequest>()
    val purchases = LinkedHashMap<String, Purchase>()
    val otps = HashMap<String, Otp>()
    val localAuths = HashMap<String, LocalAuth>()
    val oauthCodes = HashMap<String, OAuthCode>()
    val access = HashMap<String, Token>()
    val refresh = HashMap<String, Token>()
    private val secret = ByteArray(32).also(random::nextBytes)

    // ---- accounts and sessions ----

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** A new account always gets its own family space, which it owns. */
    fun createUser(email: String): User {
        val user = User(newId(), email.lowercase())
        users[user.id] = user
        val local = email.substringBefore('@').replaceFirstChar { it.uppercase() }
        val space = Space(newId(), "$local's family", user.id)
        spaces[space.id] = space
        return user
    }

    fun userFor(email: String) = userByEmail(email) ?: createUser(email)

    fun session(user: User): Map<String, Any?> {
        val accessToken = token()
        val refreshToken = token(32)
        val expires = now().plus(accessTtl)
        access[accessToken] = Token(user.id, expires)
        refresh[refreshToken] = Token(user.id, now().plus(Duration.ofDays(30)))
        return mapOf(
            "accessToken" to accessToken, "refreshToken" to refreshToken, "expiresAt" to expires,
            "expiresIn" to accessTtl.seconds, "user" to userJson(user),
        )
    }

    /** The user behind an access token, or null when it is unknown or expired. */
    fun accessUser(bearer: String?): String? {
        val t = access[bearer ?: return null] ?: return null
        if (t.expiresAt.isBefore(now())) { access.remove(bearer); return null }
        return t.userId.takeIf { it in users }
    }

    fun user(id: String) = users[id] ?: throw ApiError(401, "unauthorized", "This account no longer exists.")
    fun userJson(u: User) = mapOf("id" to u.id, "email" to u.email)

    fun ownedSpace(uid: String) = spaces.values.firstOrNull { it.ownerId == uid } ?: throw forbidden("This account has no family space.")
    fun space(id: String?) = spaces[id ?: throw bad("spaceId is required")] ?: throw notFound("That family space")

    fun deleteUser(uid: String) {
        val owned = spaces.values.filter { it.ownerId == uid }.map { it.id }.toSet()
        frames.values.filter { it.spaceId in owned || it.claimedBy == uid }.forEach { unbind(it) }
        assets.values.removeIf { it.spaceId in owned }
        albums.values.removeIf { it.spaceId in owned }
        uploads.values.removeIf { it.userId == uid || it.spaceId in owned }
        members.values.removeIf { it.userId == uid }
        invitations.values.removeIf { it.inviterId == uid }
        exports.values.removeIf { it.userId == uid }
        support.values.removeIf { it.userId == uid }
        purchases.values.removeIf { it.userId == uid || it.spaceId in owned }
        cancelledKeys.removeIf { it.startsWith("$uid|") }
        access.values.removeIf { it.userId == uid }
        refresh.values.removeIf { it.userId == uid }
        owned.forEach { spaces.remove(it) }
        users.remove(uid)
    }

    // ---- frames and roles ----

    fun frame(id: String) = frames[id] ?: throw notFound("That frame")

    /** "owner" for the owner of the frame's space, the member role otherwise, null without access. */
    fun role(uid: String, f: Frame): String? {
        val space = spaces[f.spaceId ?: return null] ?: return null
        if (f.pairing != "bound") return if (space.ownerId == uid) "owner" else null
        if (space.ownerId == uid) return "owner"
        return member(f.id, uid)?.role
    }

    fun member(frameId: String, uid: String) = members.values.firstOrNull { it.frameId == frameId && it.userId == uid }

    /** A bound frame the user can reach, or 404 (unknown) / 403 (no role). */
    fun reach(uid: String, frameId: String, vararg roles: String): Pair<Frame, String> {
        val f = frames[frameId]?.takeIf { it.pairing == "bound" } ?: throw notFound("That frame")
        val role = role(uid, f) ?: throw forbidden()
        if (roles.isNotEmpty() && role !in roles) throw forbidden("Only the frame's owner or a helper can do this.")
        return f to role
    }

    fun visibleFrames(uid: String) = frames.values.filter { it.pairing == "bound" && role(uid, it) != null }

    fun canSeeSpace(uid: String, spaceId: String) =
        spaces[spaceId]?.ownerId == uid || visibleFrames(uid).any { it.spaceId == spaceId }

    fun activeFrames(spaceId: String) = frames.values.filter { it.spaceId == spaceId && it.pairing == "bound" && it.syncEnabled }

    fun unbind(f: Frame) {
        f.spaceId = null; f.claimedBy = null; f.pairing = "ended"; f.code = null; f.online = false
        f.content.clear(); f.albums.clear(); f.deliveries.clear()
        members.values.removeIf { it.frameId == f.id }
        invitations.values.removeIf { it.frameId == f.id }
    }

    fun frameJson(f: Frame, uid: String) = mapOf(
        "id" to f.id, "name" to f.name, "spaceId" to f.spaceId, "role" to role(uid, f),
        "viewAll" to (role(uid, f) == "owner" || member(f.id, uid)?.viewAll == true),
        "online" to f.online, "syncEnabled" to f.syncEnabled, "settings" to f.settings,
        "settingsRevision" to f.settingsRevision, "appliedSettingsRevision" to f.appliedSettingsRevision,
        "revision" to f.revision, "lastSeenAt" to f.lastSeenAt,
    )

    fun memberJson(m: Member) = mapOf(
        "id" to m.id, "userId" to m.userId, "frameId" to m.frameId, "email" to (users[m.userId]?.email ?: ""),
        "role" to m.role, "viewAll" to m.viewAll,
    )

    fun frameAssets(f: Frame) = f.content.mapNotNull { assets[it] }.filter { it.state == "ready" }

    fun frameStatus(f: Frame): Map<String, Any?> {
        val items = frameAssets(f)
        return mapOf(
            "frameId" to f.id, "downloaded" to items.count { f.deliveries[it.id]?.state == "ready" }.toLong(),
            "totalMemories" to items.size.toLong(), "failed" to items.count { f.deliveries[it.id]?.state == "failed" }.toLong(),
            "lastSeenAt" to f.lastSeenAt, "online" to f.online,
        )
    }

    fun deliveryState(f: Frame, a: Asset) = f.deliveries[a.id]?.state ?: if (!f.syncEnabled) "paused" else "queued"

    /** Puts an asset on a frame (once); the frame has to fetch it again. */
    fun place(f: Frame, a: Asset) {
        if (f.content.add(a.id)) { f.deliveries.remove(a.id); f.revision++ }
    }

    /** Puts every memory of the frame's family on it ("Sync existing memories"); trashed ones stay off. */
    fun syncExisting(f: Frame) = assets.values.filter { it.spaceId == f.spaceId && it.state == "ready" }.forEach { place(f, it) }

    // ---- assets ----

    /** Owner, uploader, or a member of a frame of the space that may see everything or shows this asset. */
    fun canView(uid: String, a: Asset): Boolean {
        if (spaces[a.spaceId]?.ownerId == uid || a.uploadedBy == uid) return true
        return frames.values.any { f ->
            f.spaceId == a.spaceId && f.pairing == "bound" && member(f.id, uid)?.let { it.viewAll || a.id in f.content } == true
        }
    }

    fun asset(uid: String, id: String) = assets[id]?.takeIf { canView(uid, it) } ?: throw notFound("That memory")

    fun assetJson(a: Asset, uid: String): Map<String, Any?> {
        val owner = spaces[a.spaceId]?.ownerId == uid
        return mapOf(
            "id" to a.id, "spaceId" to a.spaceId, "filename" to a.filename, "caption" to a.caption, "kind" to a.kind,
            "mime" to a.mime, "bytes" to a.bytes, "checksum" to a.checksum, "state" to a.state,
            "canViewMedia" to canView(uid, a), "canManageOriginal" to owner, "canWithdraw" to (a.uploadedBy == uid && !owner),
            "canEditCaption" to (owner || a.uploadedBy == uid), "uploadedBy" to a.uploadedBy,
            "thumbnailKey" to "${a.id}-${a.checksum.take(12)}", "displayChecksum" to a.checksum,
            "displayLabel" to a.caption.ifEmpty { a.filename }, "createdAt" to a.createdAt, "trashedAt" to a.trashedAt,
        )
    }

    fun usedBytes(spaceId: String) = assets.values.filter { it.spaceId == spaceId }.sumOf { it.bytes }
    fun reservedBytes(spaceId: String) = uploads.values.filter { it.spaceId == spaceId && it.state in setOf("uploading", "processing") }.sumOf { it.bytes }

    fun entitlementJson(s: Space): Map<String, Any?> {
        // The stand-in never makes a purchase active; a test may, and the plan then follows it.
        val paid = purchases.values.firstOrNull { it.spaceId == s.id && it.state == "active" }
        val (capacity, frames) = paid?.let { PAID_PLANS.getValue(it.tier) } ?: (FREE_CAPACITY to FREE_FRAMES)
        val used = usedBytes(s.id); val reserved = reservedBytes(s.id)
        // Storage over the plan's capacity starts the grace period; it ends once the storage fits.
        s.graceStartedAt = if (used + reserved > capacity) s.graceStartedAt ?: now() else null
        return mapOf(
            "spaceId" to s.id, "tier" to (paid?.tier ?: "free"), "provider" to paid?.let { "local" }, "paid" to (paid != null), "frames" to frames,
            "usedBytes" to used, "reservedBytes" to reserved, "capacityBytes" to capacity,
            "graceStartedAt" to s.graceStartedAt,
        )
    }

    fun albumJson(a: Album) = mapOf(
        "id" to a.id, "name" to a.name, "spaceId" to a.spaceId, "assetCount" to a.assets.size,
        "coverAssetId" to a.assets.firstOrNull(), "createdAt" to a.createdAt,
    )

    fun album(uid: String, id: String, manage: Boolean = false): Album {
        val a = albums[id] ?: throw notFound("That album")
        if (!canSeeSpace(uid, a.spaceId)) throw notFound("That album")
        if (manage && spaces[a.spaceId]?.ownerId != uid) throw forbidden("Only the family's owner can change albums.")
        return a
    }

    /** Adds an asset to an album and to every frame that syncs the album. */
    fun addToAlbum(album: Album, a: Asset) {
        if (a.id !in album.assets) album.assets.add(0, a.id)
        frames.values.filter { album.id in it.albums && it.pairing == "bound" }.forEach { place(it, a) }
    }

    // ---- uploads ----

    fun uploadJson(u: Upload) = mapOf(
        "id" to u.id, "state" to u.state, "error" to u.error, "idempotencyKey" to u.key, "filename" to u.filename,
        "bytes" to u.bytes, "offset" to u.offset, "assetId" to u.assetId, "spaceId" to u.spaceId, "updatedAt" to u.updatedAt,
    )

    fun upload(uid: String, id: String) = uploads[id]?.takeIf { it.userId == uid } ?: throw notFound("That upload")

    /** Cancels an unfinished upload; a finished one stays and is reported as not cancelled. */
    fun cancel(u: Upload): Map<String, Any?> {
        if (u.state == "ready") return mapOf("cancelled" to false, "uploadId" to u.id, "assetId" to u.assetId)
        u.state = "cancelled"; u.error = null; u.data = java.io.ByteArrayOutputStream(); u.updatedAt = now()
        return mapOf("cancelled" to true, "uploadId" to u.id)
    }

    fun cancelKey(uid: String, key: String): Map<String, Any?> {
        val u = uploads.values.firstOrNull { it.userId == uid && it.key == key }
        if (u != null) return cancel(u)
        cancelledKeys += "$uid|$key"
        return mapOf("cancelled" to true, "uploadId" to null)
    }

    // ---- exports, support, billing views ----

    fun exportJson(e: Export): Map<String, Any?> {
        expire(e)
        return mapOf(
            "id" to e.id, "userId" to e.userId, "requestKey" to e.requestKey, "state" to e.state, "phase" to e.phase,
            "bytes" to e.zip?.size?.toLong(), "checksum" to e.checksum, "archive" to mapOf("name" to e.name),
            "assets" to mapOf("attempted" to e.attempted, "skipped" to e.skipped, "total" to e.total),
            "progressPercent" to e.progress, "processedFiles" to e.attempted, "totalFiles" to e.total,
            "expiresAt" to e.expiresAt,
            "mayRetry" to (e.state in setOf("failed", "cancelled", "expired")), "createdAt" to e.createdAt,
        // error is left out, not null, while there is none: the app reads it as an object.
        ) + listOfNotNull(e.error?.let { "error" to mapOf("code" to "export_failed", "message" to it) })
    }

    fun expire(e: Export) {
        if (e.state == "ready" && e.expiresAt?.isBefore(now()) == true) { e.state = "expired"; e.phase = "failed"; e.zip = null; e.checksum = null }
    }

    fun supportJson(r: SupportRequest): Map<String, Any?> {
        if (r.state == "pending" && r.expiresAt.isBefore(now())) r.state = "expired"
        if (r.state == "granted" && r.accessExpiresAt?.isBefore(now()) == true) r.state = "expired"
        return mapOf(
            "id" to r.id, "reason" to r.reason, "state" to r.state, "status" to r.state, "assetId" to r.assetId,
            "createdAt" to r.createdAt, "expiresAt" to r.expiresAt, "expires_at" to r.expiresAt,
            "accessExpiresAt" to r.accessExpiresAt, "access_expires_at" to r.accessExpiresAt,
        )
    }

    fun purchaseJson(p: Purchase) = mapOf(
        "id" to p.id, "spaceId" to p.spaceId, "tier" to p.tier, "period" to p.period, "state" to p.state,
        "priceCents" to p.priceCents, "currency" to "USD", "expiresAt" to p.expiresAt,
        "cancelAtPeriodEnd" to p.cancelAtPeriodEnd, "createdAt" to p.createdAt,
    )

    // ---- signed media URLs (fetched without headers) ----

    fun sign(path: String, expires: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return b64url(mac.doFinal("$path|$expires".toByteArray()))
    }

    /** A URL for /media/[kind]/[id]/[variant], valid for one to two hours (stable within the hour). */
    fun mediaUrl(base: String, kind: String, id: String, variant: String): String {
        val path = "/media/$kind/$id/$variant"
        val expires = now().truncatedTo(ChronoUnit.HOURS).plus(Duration.ofHours(2)).epochSecond
        return "$base$path?expires=$expires&sig=${sign(path, expires)}"
    }

    fun verify(path: String, expires: Long?, sig: String?): Boolean {
        if (expires == null || sig == null || expires < now().epochSecond) return false
        return MessageDigest.isEqual(sign(path, expires).toByteArray(), sig.toByteArray())
    }
}

/** Keyset pages, newest first: the cursor is the sort key of the last item sent (URL-safe). */
fun <T> page(items: List<T>, cursor: String?, limit: Int, created: (T) -> Instant, id: (T) -> String, render: (T) -> Any?): Map<String, Any?> {
    fun key(t: T) = "%019d".format(Long.MAX_VALUE - created(t).toEpochMilli()) + "." + id(t)
    if (cursor != null && !Regex("[0-9]{19}\\.[A-Za-z0-9_-]+").matches(cursor)) throw bad("That page cursor is not valid.", "invalid_cursor")
    val sorted = items.map { key(it) to it }.sortedBy { it.first }.filter { cursor == null || it.first > cursor }
    val slice = sorted.take(limit)
    return mapOf("items" to slice.map { render(it.second) }, "nextCursor" to if (sorted.size > limit) slice.last().first else null)
}
