// Stand-in for the Jallador app's backend, for local runs and tests (not the real service).
// This file holds the /v1 calls the app makes, plus a few calls whose path only a missing piece of
// the app decides (marked "guess" below).
package com.jallador.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import java.io.ByteArrayInputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.roundToLong
import java.time.Period
import java.time.ZoneOffset

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val HEX64 = Regex("[0-9a-f]{64}")
private val PRICES = mapOf("family/monthly" to 499L, "family/yearly" to 4999L, "premium/monthly" to 999L, "premium/yearly" to 9999L)

internal fun StandInServer.apiRoutes(r: Router) {
    val s = store

    // ---- configuration and sign-in (auth optional: a stale bearer is ignored) ----
    r.on("GET", "config", Auth.OPTIONAL) { c ->
        mapOf(
            "local" to true, "localBilling" to localBilling, "supabaseUrl" to null,
            "capabilities" to mapOf("mail" to true, "google" to true, "apple" to true, "passkey" to false, "tls" to c.base.startsWith("https:"), "localBilling" to localBilling),
        )
    }
    r.on("POST", "auth/otp", Auth.OPTIONAL) { c ->
        val email = c.str("email").lowercase()
        if (!EMAIL.matches(email)) throw bad("Enter a valid e-mail address.", "invalid_email")
        val code = digits(6)
        s.otps[email] = Otp(code, now().plus(Duration.ofMinutes(10)))
        // A local server hands the code back instead of mailing it.
        mapOf("localCode" to code, "resendSeconds" to 30, "expiresInSeconds" to 600)
    }
    r.on("POST", "auth/verify", Auth.OPTIONAL) { c ->
        val email = c.str("email").lowercase()
        val code = c.str("code").filterNot(Char::isWhitespace)
        val otp = s.otps[email] ?: throw bad("Request a new code first.", "invalid_code")
        when {
            otp.expiresAt.isBefore(now()) -> { s.otps.remove(email); throw bad("That code expired. Request a new one.", "code_expired") }
            otp.attempts >= 5 -> { s.otps.remove(email); throw ApiError(429, "too_many_attempts", "Too many tries. Request a new code.") }
            otp.code != code -> { otp.attempts++; throw bad("That code is not right.", "invalid_code") }
        }
        s.otps.remove(email)
        s.session(s.userFor(email))
    }
    r.on("POST", "auth/local/start", Auth.OPTIONAL) { c ->
        val provider = c.str("provider")
        if (provider !in setOf("apple", "google")) throw bad("Unknown sign-in provider.", "invalid_provider")
        val id = token(18)
        s.localAuths[id] = LocalAuth(provider, c.str("challenge"), c.str("redirectUri"), c.opt("email")?.lowercase(), now().plus(Duration.ofMinutes(10)))
        mapOf("url" to "${c.base}/auth/local/$id")
    }
    r.on("POST", "auth/oauth", Auth.OPTIONAL) { c ->
        val code = s.oauthCodes.remove(c.str("code")) ?: throw bad("That sign-in link was already used or is unknown.", "invalid_code")
        if (code.expiresAt.isBefore(now())) throw bad("The sign-in took too long. Try again.", "code_expired")
        if (b64url(sha256(c.str("verifier").toByteArray())) != code.challenge) throw bad("The sign-in could not be verified.", "invalid_verifier")
        s.session(s.userFor(code.email))
    }
    r.on("POST", "auth/refresh", Auth.NONE) { c ->
        val old = c.opt("refreshToken")?.let { s.refresh.remove(it) }
        if (old == null || old.expiresAt.isBefore(now()) || old.userId !in s.users) throw ApiError(401, "invalid_refresh_token", "Please sign in again.")
        s.session(s.user(old.userId))
    }
    r.on("POST", "device/refresh", Auth.NONE) { c ->
        val f = s.frames.values.firstOrNull { it.deviceRefresh == c.opt("refreshToken") } ?: throw ApiError(401, "invalid_refresh_token", "Unknown device.")
        f.deviceToken = token(); f.deviceRefresh = token()
        mapOf("deviceToken" to f.deviceToken, "refreshToken" to f.deviceRefresh)
    }

    // ---- account ----
    r.on("GET", "me") { c ->
        val user = s.user(c.uid)
        val frames = s.visibleFrames(c.uid)
        val spaceIds = s.spaces.values.filter { it.ownerId == c.uid }.map { it.id } + frames.mapNotNull { it.spaceId }
        mapOf(
            "user" to s.userJson(user),
            "spaces" to spaceIds.distinct().mapNotNull { s.spaces[it] }.map { mapOf("id" to it.id, "name" to it.name, "ownerId" to it.ownerId) },
            "frames" to frames.map { s.frameJson(it, c.uid) },
        )
    }
    r.on("DELETE", "me") { c ->
        if (c.opt("confirm") != "DELETE") throw bad("Type DELETE to confirm.", "confirmation_required")
        s.deleteUser(c.uid)
        mapOf("deleted" to true)
    }

    // ---- albums ----
    r.on("GET", "albums") { c ->
        val space = s.space(c.query["spaceId"])
        if (!s.canSeeSpace(c.uid, space.id)) throw forbidden()
        s.albums.values.filter { it.spaceId == space.id }.sortedBy { it.name.lowercase() }.map { s.albumJson(it) }
    }
    r.on("POST", "albums") { c -> // guess
        val space = s.space(c.opt("spaceId") ?: s.ownedSpace(c.uid).id)
        if (space.ownerId != c.uid) throw forbidden("Only the family's owner can make albums.")
        val album = Album(newId(), space.id, c.str("name").take(80))
        s.albums[album.id] = album
        s.albumJson(album)
    }
    r.on("GET", "albums/{id}/assets") { c ->
        s.album(c.uid, c["id"]).assets.mapNotNull { s.assets[it] }.filter { it.state == "ready" && s.canView(c.uid, it) }.map { s.assetJson(it, c.uid) }
    }
    r.on("POST", "albums/{id}/assets") { c -> // guess
        val album = s.album(c.uid, c["id"], manage = true)
        val asset = s.asset(c.uid, c.str("assetId"))
        if (asset.spaceId != album.spaceId) throw bad("That memory belongs to another family.")
        s.addToAlbum(album, asset)
        s.albumJson(album)
    }
    r.on("DELETE", "albums/{id}/assets") { c ->
        val album = s.album(c.uid, c["id"], manage = true)
        mapOf("removed" to album.assets.remove(c.str("assetId")))
    }
    r.on("PATCH", "albums/{id}") { c ->
        val album = s.album(c.uid, c["id"], manage = true)
        album.name = c.str("name").take(80)
        s.albumJson(album)
    }
    r.on("PATCH", "albums/{id}/order") { c -> // guess: {sort} by filename, newest or oldest, or {assetIds} in their new order
        val album = s.album(c.uid, c["id"], manage = true)
        val ids = (c.body["assetIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
        val order = if (ids != null) {
            if (ids.toSet().size != ids.size || !album.assets.containsAll(ids)) throw bad("assetIds must be memories of this album, each once.")
            ids + (album.assets - ids.toSet())
        } else {
            val members = album.assets.mapNotNull { s.assets[it] }
            when (c.str("sort")) {
                "filename" -> members.sortedBy { it.filename.lowercase() }
                "newest" -> members.sortedByDescending { it.createdAt }
                "oldest" -> members.sortedBy { it.createdAt }
                else -> throw bad("sort must be filename, newest or oldest.")
            }.map { it.id }
        }
        album.assets.clear(); album.assets.addAll(order)
        s.albumJson(album)
    }
    r.on("DELETE", "albums/{id}") { c ->
        val album = s.album(c.uid, c["id"], manage = true)
        s.albums.remove(album.id)
        s.frames.values.forEach { it.albums.remove(album.id) }
        mapOf("deleted" to true)
    }

    // ---- spaces ----
    fun owned(c: Call) = s.space(c["s"]).also { if (it.ownerId != c.uid) throw forbidden("Only the family's owner can see this.") }
    r.on("GET", "spaces/{s}/entitlement") { c -> s.entitlementJson(owned(c)) }
    fun setActive(c: Call): Any {
        val space = owned(c)
        val ids = (c.body["frameIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: throw bad("frameIds is required.")
        if (ids.size > FREE_FRAMES) throw ApiError(409, "frame_limit", "Your plan lets $FREE_FRAMES frames sync.")
        val frames = s.frames.values.filter { it.spaceId == space.id && it.pairing == "bound" }
        if (!frames.map { it.id }.containsAll(ids)) throw notFound("A frame")
        frames.forEach { f -> if (f.syncEnabled != f.id in ids) { f.syncEnabled = f.id in ids; f.revision++ } }
        return frames.map { s.frameJson(it, c.uid) }
    }
    r.on("PUT", "spaces/{s}/active-frames") { setActive(it) } // guess
    r.on("POST", "spaces/{s}/active-frames") { setActive(it) } // guess

    // ---- assets ----
    fun assetPage(c: Call, items: List<Asset>) =
        page(items, c.query["cursor"], c.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 30, { it.createdAt }, { it.id }) { s.assetJson(it, c.uid) }
    r.on("GET", "assets") { c ->
        val space = s.space(c.query["spaceId"])
        if (!s.canSeeSpace(c.uid, space.id)) throw forbidden()
        val state = if (c.query["trash"] == "true") "trashed" else "ready"
        assetPage(c, s.assets.values.filter { it.spaceId == space.id && it.state == state && s.canView(c.uid, it) })
    }
    r.on("GET", "assets/submissions/page") { c -> assetPage(c, s.assets.values.filter { it.uploadedBy == c.uid && it.state == "ready" && s.spaces[it.spaceId]?.ownerId != c.uid }) }
    r.on("GET", "assets/{id}") { c -> s.assetJson(s.asset(c.uid, c["id"]), c.uid) }
    r.on("PATCH", "assets/{id}") { c -> // guess: caption edit
        val a = s.asset(c.uid, c["id"])
        if (s.spaces[a.spaceId]?.ownerId != c.uid && a.uploadedBy != c.uid) throw forbidden("Only the owner or the uploader can edit the caption.")
        a.caption = (c.body["caption"] as? JsonPrimitive)?.content?.trim()?.take(500) ?: throw bad("caption is required.")
        s.assetJson(a, c.uid)
    }
    r.on("DELETE", "assets/{id}") { c -> // guess: owner → trash (then delete for good); uploader → withdraw
        val a = s.asset(c.uid, c["id"])
        val owner = s.spaces[a.spaceId]?.ownerId == c.uid
        if (!owner && a.uploadedBy != c.uid) throw forbidden()
        if (owner && a.state != "trashed") { a.state = "trashed"; a.trashedAt = now() } else {
            s.assets.remove(a.id)
            s.albums.values.forEach { it.assets.remove(a.id) }
        }
        s.frames.values.forEach { if (it.content.remove(a.id)) it.revision++ }
        mapOf("state" to if (a.id in s.assets) a.state else "deleted")
    }
    r.on("POST", "assets/{id}/restore") { c -> // guess
        val a = s.asset(c.uid, c["id"])
        if (s.spaces[a.spaceId]?.ownerId != c.uid) throw forbidden()
        a.state = "ready"; a.trashedAt = null
        s.assetJson(a, c.uid)
    }
    r.on("GET", "assets/{id}/url", Auth.OPTIONAL) { c ->
        val variant = c.query["variant"] ?: "thumbnail"
        // The display variant may be asked for without a bearer (a fragment calls it unauthenticated);
        // the asset id is an unguessable capability then. With a bearer, the usual access rules apply.
        val a = if (c.userId == null && variant == "display") s.assets[c["id"]] ?: throw notFound("That memory")
        else s.asset(c.userId ?: throw ApiError(401, "unauthorized", "Sign in first."), c["id"])
        when (variant) {
            "thumbnail", "thumb" -> mapOf("url" to s.mediaUrl(c.base, "asset", a.id, "thumb"))
            "display", "original" -> mapOf("url" to s.mediaUrl(c.base, "asset", a.id, variant))
            else -> throw bad("Unknown variant.")
        }
    }
    r.on("GET", "assets/{id}/delivery") { c ->
        val a = s.asset(c.uid, c["id"])
        s.frames.values.filter { a.id in it.content && it.pairing == "bound" }.map { f ->
            val d = f.deliveries[a.id]
            mapOf("frameId" to f.id, "name" to f.name, "state" to s.deliveryState(f, a), "syncEnabled" to f.syncEnabled,
                "online" to f.online, "error" to d?.error, "updatedAt" to d?.updatedAt)
        }
    }
    r.on("POST", "assets/{id}/frames") { c ->
        val a = s.asset(c.uid, c["id"])
        val (f, role) = s.reach(c.uid, c.str("frameId"))
        if (f.spaceId != a.spaceId) throw bad("That frame belongs to another family.")
        if (role == "contributor" && a.uploadedBy != c.uid) throw forbidden("Contributors can send their own memories only.")
        s.place(f, a)
        s.frameStatus(f)
    }
    r.on("DELETE", "assets/{id}/frames") { c ->
        val a = s.asset(c.uid, c["id"])
        val (f, role) = s.reach(c.uid, c.str("frameId"))
        if (role == "contributor" && a.uploadedBy != c.uid) throw forbidden("Contributors can remove their own memories only.")
        if (f.content.remove(a.id)) { f.deliveries.remove(a.id); f.revision++ }
        s.frameStatus(f)
    }

    // ---- frames ----
    r.on("POST", "frames/claim") { c ->
        val code = c.str("code").filterNot(Char::isWhitespace)
        if (!Regex("[0-9]{8}").matches(code)) throw bad("A pairing code has 8 digits.", "invalid_code")
        val f = s.frames.values.firstOrNull { it.code == code && it.codeExpiresAt.isAfter(now()) }
            ?: throw ApiError(404, "pairing_code_not_found", "That code isn't showing on any frame. Check the code on the frame.")
        if (f.pairing != "unclaimed") throw ApiError(409, "pairing_code_used", "That code was already used. Get a new code on the frame.")
        f.name = c.opt("name")?.take(60) ?: "Family frame"
        f.spaceId = s.ownedSpace(c.uid).id; f.claimedBy = c.uid; f.claimedAt = now(); f.pairing = "awaiting_device_confirmation"
        mapOf("frameId" to f.id, "status" to f.pairing)
    }
    r.on("GET", "frames/{f}/claim") { c ->
        val f = s.frames[c["f"]]?.takeIf { it.claimedBy == c.uid || s.role(c.uid, it) == "owner" } ?: throw notFound("That pairing")
        if (f.pairing == "awaiting_device_confirmation" && f.claimedAt!!.plus(Duration.ofMinutes(10)).isBefore(now())) { f.pairing = "ended"; f.code = null }
        mapOf("frameId" to f.id, "status" to f.pairing)
    }
    r.on("GET", "frames/{f}/status") { c -> s.frameStatus(s.reach(c.uid, c["f"]).first) }
    r.on("GET", "frames/{f}/content") { c -> s.frameAssets(s.reach(c.uid, c["f"]).first).map { s.assetJson(it, c.uid) } }
    r.on("GET", "frames/{f}/queue") { c -> // guess: memories the frame has not yet shown as downloaded
        val f = s.reach(c.uid, c["f"]).first
        s.frameAssets(f).filter { f.deliveries[it.id]?.state != "ready" }.map { s.assetJson(it, c.uid) }
    }
    r.on("GET", "frames/{f}/history") { c -> // guess: memories the frame has downloaded, newest first
        val f = s.reach(c.uid, c["f"]).first
        s.frameAssets(f).filter { f.deliveries[it.id]?.state == "ready" }.sortedByDescending { f.deliveries[it.id]!!.updatedAt }.map { s.assetJson(it, c.uid) }
    }
    // guess: how a frame shows a photo (FrameCropEditor); the frame's screen over the photo's own size, and the saved crop
    fun presented(c: Call): Triple<Frame, Asset, Boolean> {
        val (f, role) = s.reach(c.uid, c["f"])
        val a = s.asset(c.uid, c["a"]).takeIf { it.spaceId == f.spaceId } ?: throw notFound("That memory on this frame")
        return Triple(f, a, role != "contributor" || a.uploadedBy == c.uid)
    }
    r.on("GET", "frames/{f}/assets/{a}/presentation") { c -> presented(c).let { (f, a, manage) -> presentationJson(f, a, manage) } }
    r.on("PUT", "frames/{f}/assets/{a}/presentation") { c ->
        val (f, a, manage) = presented(c)
        if (!manage) throw forbidden("Only the frame's owner, a helper or the photo's uploader can adjust this photo.")
        val fit = c.str("fit").takeIf { it in setOf("contain", "cover") } ?: throw bad("fit must be contain or cover.")
        fun number(name: String, range: ClosedFloatingPointRange<Double>) =
            (c.body[name] as? JsonPrimitive)?.doubleOrNull?.takeIf { it in range } ?: throw bad("$name must be between ${range.start} and ${range.endInclusive}.")
        fun automation(name: String) = c.body[name]?.takeIf { it !is JsonNull }?.let { (it as? JsonPrimitive)?.intOrNull?.takeIf { v -> v in 0..2 } ?: throw bad("$name must be 0, 1, 2 or null.") }
        f.presentations[a.id] = mapOf("fit" to fit, "x" to number("x", 0.0..1.0), "y" to number("y", 0.0..1.0), "zoom" to number("zoom", 1.0..4.0),
            "xAutomation" to automation("xAutomation"), "yAutomation" to automation("yAutomation"),
            "caption" to ((c.body["caption"] as? JsonPrimitive)?.content?.trim()?.take(500) ?: ""))
        f.revision++
        presentationJson(f, a, manage)
    }
    r.on("PATCH", "frames/{f}") { c -> // guess: name and settings, optimistic on settingsRevision
        val f = s.reach(c.uid, c["f"], "owner", "admin").first
        val request = c.opt("requestId")
        if (request != null && request in f.settingsRequests) return@on s.frameJson(f, c.uid)
        val base = c.long("baseRevision")
        if (base != null && base != f.settingsRevision) throw ApiError(409, "settings_conflict", "Someone else changed these settings. Review them and save again.")
        c.opt("name")?.let { f.name = it.take(60) }
        (c.body["settings"] as? JsonObject)?.let { if (it != f.settings) { f.settings = it; f.settingsRevision++ } }
        f.revision++
        request?.let { f.settingsRequests[it] = f.settingsRevision }
        s.frameJson(f, c.uid)
    }
    r.on("DELETE", "frames/{f}") { c -> // guess: unbind
        s.unbind(s.reach(c.uid, c["f"], "owner").first)
        mapOf("unbound" to true)
    }
    r.on("POST", "frames/{f}/sync-existing") { c ->
        val f = s.reach(c.uid, c["f"], "owner").first
        s.syncExisting(f)
        s.frameStatus(f)
    }
    r.on("GET", "frames/{f}/members") { c ->
        val f = s.reach(c.uid, c["f"], "owner", "admin").first
        s.members.values.filter { it.frameId == f.id }.map { s.memberJson(it) }
    }
    r.on("PATCH", "frames/{f}/members/{m}") { c ->
        val (f, role) = s.reach(c.uid, c["f"], "owner", "admin")
        val m = s.members.values.firstOrNull { it.frameId == f.id && (it.id == c["m"] || it.userId == c["m"]) } ?: throw notFound("That member")
        if (role == "admin" && m.role != "contributor") throw forbidden("Helpers can manage contributors only.")
        if (c.bool("remove") == true) { s.members.remove(m.id); return@on mapOf("removed" to true) }
        c.opt("role")?.let {
            if (it !in setOf("admin", "contributor")) throw bad("Unknown role.")
            if (role == "admin" && it == "admin") throw forbidden("Only the owner can make helpers.")
            m.role = it
        }
        c.bool("viewAll")?.let { m.viewAll = it }
        s.memberJson(m)
    }
    r.on("POST", "frames/{f}/albums") { c ->
        val f = s.reach(c.uid, c["f"], "owner", "admin").first
        val album = s.album(c.uid, c.str("albumId"))
        if (album.spaceId != f.spaceId) throw bad("That album belongs to another family.")
        f.albums += album.id
        album.assets.mapNotNull { s.assets[it] }.forEach { s.place(f, it) }
        s.frameStatus(f)
    }
    r.on("POST", "frames/{f}/invitations") { c -> // guess: sendInvitation
        val (f, role) = s.reach(c.uid, c["f"], "owner", "admin")
        val wanted = c.opt("role") ?: if (c.bool("helper") == true) "admin" else "contributor"
        if (wanted !in setOf("admin", "contributor")) throw bad("Unknown role.")
        if (role == "admin" && wanted == "admin") throw forbidden("Only the owner can invite helpers.")
        invite(c.base, f, wanted, c.bool("viewAll") ?: (wanted == "admin"), c.uid)
    }
    r.on("GET", "frames/{f}/weather/locations", Auth.OPTIONAL) { c ->
        s.frames[c["f"]] ?: throw notFound("That frame")
        weatherSearch(c.query["q"] ?: "")
    }

    // ---- uploads ----
    r.on("POST", "uploads") { c ->
        val key = c.str("idempotencyKey")
        if ("${c.uid}|$key" in s.cancelledKeys) throw ApiError(410, "upload_cancelled", "This upload was cancelled.")
        val bytes = c.long("bytes") ?: throw bad("bytes is required.")
        val checksum = c.str("checksum").lowercase()
        s.uploads.values.firstOrNull { it.userId == c.uid && it.key == key }?.let { u ->
            if (u.bytes != bytes || u.checksum != checksum) throw ApiError(409, "idempotency_conflict", "This upload key was used for another file.")
            if (u.state == "cancelled") throw ApiError(410, "upload_cancelled", "This upload was cancelled.")
            return@on grantJson(c.base, u)
        }
        val space = s.space(c.str("spaceId"))
        if (!s.canSeeSpace(c.uid, space.id)) throw forbidden("You can't add memories to this family.")
        if (bytes <= 0 || bytes > MAX_FILE) throw bad("Files must be between 1 byte and 500 MB.", "invalid_size")
        if (!HEX64.matches(checksum)) throw bad("checksum must be the file's SHA-256 in hex.", "invalid_checksum")
        if (s.usedBytes(space.id) + s.reservedBytes(space.id) + bytes > FREE_CAPACITY) throw ApiError(403, "storage_full", "Your family's storage is full.")
        val targets = (c.body["targets"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        targets.forEach { id -> s.reach(c.uid, id).first.also { if (it.spaceId != space.id) throw bad("A chosen frame belongs to another family.") } }
        val albumId = c.opt("albumId")?.also { s.album(c.uid, it, manage = true) }
        val mime = c.opt("mime") ?: "application/octet-stream"
        val u = Upload(newId(), c.uid, space.id, key, c.str("filename").substringAfterLast('/').take(200), mime, bytes, checksum, targets, albumId)
        s.uploads[u.id] = u
        grantJson(c.base, u)
    }
    r.on("GET", "uploads") { c -> s.uploads.values.filter { it.userId == c.uid }.sortedByDescending { it.createdAt }.map { s.uploadJson(it) } }
    r.on("GET", "uploads/{id}") { c -> s.uploadJson(s.upload(c.uid, c["id"])) }
    r.on("POST", "uploads/{id}/parts/{n}") { c ->
        s.upload(c.uid, c["id"])
        throw ApiError(400, "multipart_unavailable", "This server takes uploads over tus only (transport \"tus\").")
    }
    r.on("POST", "uploads/{id}/complete") { c ->
        val u = s.upload(c.uid, c["id"])
        when (u.state) {
            "ready", "processing" -> return@on s.uploadJson(u)
            "cancelled" -> throw ApiError(410, "upload_cancelled", "This upload was cancelled.")
            "failed" -> throw ApiError(409, "upload_failed", u.error ?: "This upload failed.")
        }
        if (u.offset != u.bytes) throw ApiError(409, "upload_incomplete", "Only ${u.offset} of ${u.bytes} bytes arrived.")
        u.state = "processing"; u.updatedAt = now()
        later { processUpload(u.id) }
        s.uploadJson(u)
    }
    r.on("POST", "uploads/{id}/retry") { c -> s.uploadJson(retryUpload(s.upload(c.uid, c["id"]))) }
    r.on("DELETE", "uploads/{id}") { c -> s.cancel(s.upload(c.uid, c["id"])) }
    r.on("POST", "uploads/cancel-request") { c -> s.cancelKey(c.uid, c.str("idempotencyKey")) }
    r.on("POST", "me/uploads/{key}/cancel") { c -> s.cancelKey(c.uid, c["key"]) }

    // ---- stored originals (space owners) ----
    fun original(c: Call): Upload {
        val space = owned(c)
        if (c["source"] != "upload") throw notFound("That original")
        return s.uploads[c["id"]]?.takeIf { it.spaceId == space.id && it.state != "cancelled" } ?: throw notFound("That original")
    }
    fun originalAsset(u: Upload) = u.assetId?.let { s.assets[it] } ?: throw ApiError(409, "original_unavailable", "This original isn't stored yet.")
    r.on("GET", "spaces/{s}/originals") { c ->
        val space = owned(c)
        val items = s.uploads.values.filter { it.spaceId == space.id && it.state != "cancelled" && (it.assetId == null || it.assetId in s.assets) }
        val cursor = c.query["cursor"]
        page(items, cursor, c.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50, { it.createdAt }, { it.id }) { u ->
            val a = u.assetId?.let { s.assets[it] }
            mapOf("source" to "upload", "id" to u.id, "filename" to u.filename, "bytes" to u.bytes, "keepOnDowngrade" to u.keepOnDowngrade,
                "mediaType" to u.mime, "mime" to u.mime, "state" to (a?.state ?: u.state), "countedBytes" to u.bytes, "copies" to 1L,
                "assetId" to u.assetId, "error" to u.error, "updatedAt" to u.updatedAt)
        } + mapOf("spaceId" to space.id, "entitled" to false, "status" to "COMPLETE", "storageLimitBytes" to FREE_CAPACITY,
            "totalBytes" to items.sumOf { it.bytes }, "count" to items.size)
    }
    r.on("GET", "spaces/{s}/originals/{source}/{id}/download") { c ->
        val a = originalAsset(original(c))
        mapOf("url" to s.mediaUrl(c.base, "asset", a.id, "original"), "bytes" to a.bytes, "checksum" to sha256Hex(a.data),
            "matchesUpload" to (sha256Hex(a.data) == a.checksum), "filename" to a.filename, "mime" to a.mime)
    }
    r.on("GET", "spaces/{s}/originals/{source}/{id}/original-url") { c ->
        mapOf("url" to s.mediaUrl(c.base, "asset", originalAsset(original(c)).id, "original"))
    }
    r.on("PATCH", "spaces/{s}/originals/{source}/{id}") { c ->
        val u = original(c)
        u.keepOnDowngrade = c.bool("keepOnDowngrade") ?: throw bad("keepOnDowngrade is required.")
        mapOf("id" to u.id, "keepOnDowngrade" to u.keepOnDowngrade)
    }
    r.on("DELETE", "spaces/{s}/originals/{source}/{id}") { c ->
        val u = original(c)
        u.assetId?.let { id -> s.assets.remove(id); s.albums.values.forEach { it.assets.remove(id) }; s.frames.values.forEach { it.content.remove(id) } }
        s.cancel(u); s.uploads.remove(u.id)
        mapOf("deleted" to true)
    }
    r.on("POST", "spaces/{s}/originals/{source}/{id}/retry") { c -> s.uploadJson(retryUpload(original(c))) }

    // ---- account exports ----
    fun export(c: Call) = s.exports[c["id"]]?.takeIf { it.userId == c.uid } ?: throw notFound("That export")
    r.on("GET", "me/exports") { c -> s.exports.values.filter { it.userId == c.uid }.sortedByDescending { it.createdAt }.map { s.exportJson(it) } }
    r.on("POST", "me/exports") { c ->
        val key = c.str("requestKey")
        s.exports.values.firstOrNull { it.userId == c.uid && it.requestKey == key }?.let { return@on s.exportJson(it) }
        if (s.exports.values.any { it.userId == c.uid && it.state in setOf("queued", "processing") })
            throw ApiError(409, "export_in_progress", "An export is already being prepared.")
        val e = Export(newId(), c.uid, key)
        s.exports[e.id] = e
        later { buildExport(e.id) }
        s.exportJson(e)
    }
    r.on("GET", "me/exports/{id}") { c -> s.exportJson(export(c)) }
    r.on("GET", "me/exports/{id}/download") { c ->
        val e = export(c).also { s.expire(it) }
        if (e.state != "ready" || e.zip == null) throw ApiError(409, "export_not_ready", "This export isn't ready to download.")
        mapOf("url" to s.mediaUrl(c.base, "export", e.id, "zip"), "bytes" to e.zip!!.size.toLong(), "checksum" to e.checksum,
            "expiresAt" to e.expiresAt, "name" to e.name, "id" to e.id)
    }
    r.on("DELETE", "me/exports/{id}") { c ->
        val e = export(c)
        if (e.state in setOf("queued", "processing")) {
            e.state = "cancelled"; e.phase = "failed"; s.exportJson(e)
        } else { s.exports.remove(e.id); mapOf("deleted" to true, "id" to e.id) }
    }
    r.on("POST", "me/exports/{id}/retry") { c ->
        val e = export(c).also { s.expire(it) }
        if (e.state !in setOf("failed", "cancelled", "expired")) throw ApiError(409, "export_not_retryable", "This export can't be retried now.")
        if (s.exports.values.any { it.userId == c.uid && it.state in setOf("queued", "processing") }) throw ApiError(409, "export_in_progress", "An export is already being prepared.")
        e.state = "queued"; e.phase = "preparing"; e.error = null; e.progress = 0; e.zip = null; e.checksum = null; e.expiresAt = null
        later { buildExport(e.id) }
        s.exportJson(e)
    }

    // ---- support preview access ----
    r.on("GET", "me/support-media") { c ->
        page(s.support.values.filter { it.userId == c.uid }, c.query["cursor"], 20, { it.createdAt }, { it.id }) { s.supportJson(it) }
    }
    r.on("POST", "me/support-media/{id}") { c ->
        val req = s.support[c["id"]]?.takeIf { it.userId == c.uid } ?: throw notFound("That support request")
        s.supportJson(req)
        if (req.state != "pending") return@on s.supportJson(req)
        when (c.str("decision")) {
            "allow" -> {
                val a = s.asset(c.uid, c.str("assetId"))
                if (s.spaces[a.spaceId]?.ownerId != c.uid || a.state != "ready") throw bad("Choose a memory from your own family.")
                req.state = "granted"; req.assetId = a.id; req.accessExpiresAt = now().plus(Duration.ofHours(24))
            }
            "deny" -> req.state = "denied"
            else -> throw bad("decision must be allow or deny.")
        }
        req.decidedAt = now()
        s.supportJson(req)
    }

    // ---- invitations ----
    fun invitation(c: Call): Invitation {
        val inv = s.invitations[c.str("token").substringAfterLast('/').substringAfterLast('=')] ?: throw ApiError(404, "invitation_not_found", "That invitation isn't valid.")
        if (inv.expiresAt.isBefore(now())) throw ApiError(410, "invitation_expired", "That invitation expired. Ask for a new link.")
        if (inv.acceptedBy != null && inv.acceptedBy != c.userId) throw ApiError(410, "invitation_used", "That invitation was already used.")
        if (s.frames[inv.frameId]?.pairing != "bound") throw ApiError(410, "invitation_expired", "That frame is no longer connected.")
        return inv
    }
    r.on("POST", "invitations/preview", Auth.OPTIONAL) { c ->
        val inv = invitation(c)
        val f = s.frame(inv.frameId)
        mapOf("familyName" to s.spaces[f.spaceId]?.name, "frameName" to f.name, "frameId" to f.id, "role" to inv.role,
            "viewAll" to inv.viewAll, "expiresAt" to inv.expiresAt, "invitedBy" to s.users[inv.inviterId]?.email)
    }
    r.on("POST", "invitations/accept") { c ->
        val inv = invitation(c)
        val f = s.frame(inv.frameId)
        if (s.spaces[f.spaceId]?.ownerId != c.uid) {
            val m = s.member(f.id, c.uid) ?: Member(newId(), f.id, c.uid, inv.role, inv.viewAll).also { s.members[it.id] = it }
            if (inv.role == "admin") m.role = "admin"
            m.viewAll = m.viewAll || inv.viewAll
        }
        inv.acceptedBy = c.uid
        mapOf("frameId" to f.id, "spaceId" to f.spaceId, "status" to "joined")
    }

    // ---- billing: always unpaid here ----
    r.on("POST", "billing/google") { c ->
        c.str("purchaseToken")
        throw ApiError(402, "purchase_unverified", "Google Play purchases can't be verified by this local server. The family stays on the free plan.")
    }
    fun billingOn() { if (!localBilling) throw ApiError(404, "local_billing_disabled", "Local billing is off on this server.") }
    fun status(uid: String, spaceId: String, checkout: Purchase? = null) = mapOf(
        "purchases" to s.purchases.values.filter { it.spaceId == spaceId && it.userId == uid && !it.dismissed }.sortedByDescending { it.createdAt }.map { s.purchaseJson(it) },
        "checkout" to checkout?.let { mapOf("purchase" to s.purchaseJson(it), "receipt" to it.receipt) },
        "entitlement" to s.spaces[spaceId]?.let { s.entitlementJson(it) },
    )
    fun purchase(c: Call) = s.purchases[c["pid"]]?.takeIf { it.userId == c.uid } ?: throw notFound("That purchase")
    r.on("GET", "billing/local") { c -> billingOn(); status(c.uid, owned(c, c.query["spaceId"]).id) }
    r.on("POST", "billing/local/local-checkout") { c ->
        billingOn()
        val space = owned(c, c.opt("spaceId"))
        val tier = c.str("tier"); val period = c.str("period")
        val price = PRICES["$tier/$period"] ?: throw bad("Choose family or premium, monthly or yearly.")
        val p = s.purchases.values.firstOrNull { it.spaceId == space.id && it.state == "pending" && it.tier == tier && it.period == period && !it.dismissed }
            ?: Purchase(newId(), c.uid, space.id, tier, period, price).also { s.purchases[it.id] = it }
        status(c.uid, space.id, p)
    }
    r.on("POST", "billing/local/{pid}/check-pending") { c ->
        billingOn()
        val p = purchase(c)
        status(c.uid, p.spaceId, p.takeIf { it.state == "pending" })
    }
    r.on("POST", "billing/local/{pid}/confirm") { c ->
        billingOn()
        val p = purchase(c)
        if (p.state != "pending") throw ApiError(409, "not_pending", "This checkout is already finished.")
        if (c.str("receipt") != p.receipt) throw bad("That receipt doesn't match this checkout.", "invalid_receipt")
        // The receipt is genuine, but the stand-in never takes a payment: the purchase stays unpaid.
        p.state = "unpaid"
        status(c.uid, p.spaceId)
    }
    r.on("POST", "billing/local/{pid}/action") { c ->
        billingOn()
        val p = purchase(c)
        val key = c.str("idempotencyKey")
        if (key in p.actionKeys) return@on status(c.uid, p.spaceId)
        when (c.str("action")) {
            "cancel", "resume" -> if (p.state != "active") throw ApiError(409, "not_active", "This subscription isn't active.") else p.cancelAtPeriodEnd = c.str("action") == "cancel"
            "expire" -> if (p.state in setOf("pending", "refunded")) throw ApiError(409, "not_active", "Nothing to expire.") else { p.state = "expired"; p.expiresAt = now() }
            // Only a purchase a test made active renews or refunds; the stand-in itself never charges.
            "renew" -> if (p.state != "active") throw ApiError(402, "payment_required", "This local server never charges, so there is nothing to renew; the family stays unpaid.")
                else p.expiresAt = (p.expiresAt ?: now()).atZone(ZoneOffset.UTC).plus(if (p.period == "yearly") Period.ofYears(1) else Period.ofMonths(1)).toInstant()
            "refund" -> if (p.state != "active") throw ApiError(409, "nothing_charged", "Nothing was charged, so there is nothing to refund.")
                else { p.state = "refunded"; p.cancelAtPeriodEnd = false; p.expiresAt = now() }
            else -> throw bad("Unknown action.")
        }
        p.actionKeys += key
        status(c.uid, p.spaceId)
    }
    r.on("POST", "billing/local/{pid}/dismiss") { c ->
        billingOn()
        val p = purchase(c)
        p.dismissed = true
        status(c.uid, p.spaceId)
    }
}

private fun StandInServer.owned(c: Call, spaceId: String?) =
    store.space(spaceId).also { if (it.ownerId != c.uid) throw forbidden("Only the family's owner can see this.") }

internal fun StandInServer.grantJson(base: String, u: Upload) = mapOf(
    "id" to u.id, "state" to u.state, "uploadUrl" to "$base/storage/uploads/${u.id}", "transport" to "tus",
    "storageApiKey" to null, "bucket" to "originals", "objectName" to "${u.spaceId}/${u.id}/${u.filename}",
    "chunkSize" to CHUNK_SIZE, "offset" to u.offset, "bytes" to u.bytes, "error" to u.error,
)

const val CHUNK_SIZE = 2L * 1024 * 1024

/** Every frame here has a 1280×800 screen. */
const val FRAME_WIDTH = 1280L
const val FRAME_HEIGHT = 800L

/**
 * A frame's presentation of a memory: the screen's shape, the photo's size in pixels, the part of it
 * a filled screen shows (workingSize), and the crop saved for this frame, if any. Only photos crop.
 */
internal fun presentationJson(f: Frame, a: Asset, manage: Boolean): Map<String, Any?> {
    val image = listOf(a.data, a.thumb).firstNotNullOfOrNull { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
    val w = image?.width?.toLong() ?: FRAME_WIDTH
    val h = image?.height?.toLong() ?: FRAME_HEIGHT
    val ratio = FRAME_WIDTH.toDouble() / FRAME_HEIGHT
    val working = if (w.toDouble() / h > ratio) (h * ratio).roundToLong() to h else w to (w / ratio).roundToLong()
    return mapOf(
        "aspectRatio" to ratio, "background" to "black", "minZoom" to 1.0, "maxZoom" to 4.0, "workingSpan" to 1600L,
        "size" to mapOf("width" to w, "height" to h), "workingSize" to mapOf("width" to working.first, "height" to working.second),
        "defaultX" to 0.5, "defaultY" to 0.5, "algorithm" to "SIMPLE_SCALE", "canEditCrop" to (manage && a.kind == "photo"),
    ) + f.presentations[a.id].orEmpty()
}

internal fun StandInServer.invite(base: String, f: Frame, role: String, viewAll: Boolean, inviter: String): Map<String, Any?> {
    val inv = Invitation(token(), f.id, role, viewAll, inviter, now().plus(Duration.ofDays(7)))
    store.invitations[inv.token] = inv
    return mapOf("token" to inv.token, "url" to "$base/invite/${inv.token}", "link" to "$base/invite/${inv.token}",
        "role" to role, "viewAll" to viewAll, "expiresAt" to inv.expiresAt, "frameId" to f.id)
}

/** Retries a failed upload: reprocesses when every byte is here, else the client sends the bytes again. */
internal fun StandInServer.retryUpload(u: Upload): Upload {
    when (u.state) {
        "ready", "processing", "uploading" -> return u
        "cancelled" -> throw ApiError(410, "upload_cancelled", "This upload was cancelled.")
    }
    u.error = null; u.updatedAt = now()
    if (u.offset == u.bytes && sha256Hex(u.data.toByteArray()) == u.checksum) {
        u.state = "processing"; later { processUpload(u.id) }
    } else {
        u.state = "uploading"; u.data = java.io.ByteArrayOutputStream()
    }
    return u
}
