// Stand-in for the Jallador app's backend, for local runs and tests (not the real service).
// This file moves real bytes: the tus-style upload resource UploadWorker speaks (HEAD/PATCH, and
// creation POST), upload processing into assets with thumbnails, signed media downloads (with
// Range), account exports as real ZIP archives, and the two browser pages (local sign-in, invitation).
package com.jallador.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt

private val pretty = Json { prettyPrint = true }

// ---- tus: the grant's uploadUrl is /storage/uploads/{id}; its length is fixed at grant time ----

internal fun StandInServer.tus(ex: HttpExchange, id: String) {
    // The stub never reads the client's Tus-Resumable request header, so it accepts any protocol
    // version; a tus 1.0.0 server answers an unsupported version with 412 Precondition Failed.
    val method = ex.requestMethod.uppercase()
    val tusHeaders = mapOf("Tus-Resumable" to "1.0.0", "Tus-Version" to "1.0.0", "Tus-Extension" to "creation", "Tus-Max-Size" to MAX_FILE.toString())
    if (method == "OPTIONS") return sendJson(ex, 200, mapOf("tus" to "1.0.0"), tusHeaders)
    // The stub takes the PATCH body whatever its Content-Type. Under tus 1.0.0, a PATCH must carry
    // application/offset+octet-stream, and a server should refuse any other type with 415.
    val chunk = if (method == "PATCH") ex.requestBody.readBytes() else ByteArray(0)
    val (status, headers) = synchronized(store) {
        val uid = store.accessUser(bearer(ex)) ?: throw ApiError(401, "unauthorized", "Sign in first.")
        val u = store.uploads[id] ?: throw notFound("That upload")
        if (u.userId != uid) throw forbidden("This upload belongs to another account.")
        if (u.state == "cancelled") throw ApiError(410, "upload_cancelled", "This upload was cancelled.")
        when (method) {
            "HEAD", "GET" -> 200 to mapOf("Upload-Offset" to "${u.offset}", "Upload-Length" to "${u.bytes}")
            // Creation: the resource already exists; 409 tells the client every byte is stored.
            "POST" -> if (u.state != "uploading" || u.offset == u.bytes) throw ApiError(409, "already_stored", "Every byte is already stored.")
                else 201 to mapOf("Location" to "/storage/uploads/${u.id}", "Upload-Offset" to "${u.offset}")
            "PATCH" -> {
                val offset = ex.requestHeaders.getFirst("Upload-Offset")?.trim()?.toLongOrNull() ?: throw bad("Upload-Offset is required.", "invalid_offset")
                if (u.state != "uploading" || offset != u.offset) throw ApiError(409, "offset_mismatch", "The upload is at ${u.offset}, not $offset.")
                if (offset + chunk.size > u.bytes) throw bad("More bytes than the declared ${u.bytes}.", "too_many_bytes")
                u.data.write(chunk); u.updatedAt = now()
                // A successful PATCH gets 200 here, with a JSON body holding the new offset. tus
                // 1.0.0 prescribes 204 No Content, with the new offset given only in the
                // Upload-Offset header.
                200 to mapOf("Upload-Offset" to "${u.offset}")
            }
            else -> throw ApiError(405, "method_not_allowed", "$method is not allowed here.")
        }
    }
    sendJson(ex, status, mapOf("offset" to headers["Upload-Offset"]?.toLong()), tusHeaders + headers)
}

/** Turns a fully received upload into a ready asset (checked size and SHA-256, thumbnail), or fails it. */
internal fun StandInServer.processUpload(id: String) {
    val (u, data) = synchronized(store) {
        val u = store.uploads[id]?.takeIf { it.state == "processing" } ?: return
        u to u.data.toByteArray()
    }
    val checksum = sha256Hex(data)
    val thumb = if (checksum == u.checksum) runCatching { thumbnail(data, u.mime, checksum) }.getOrNull() else null
    synchronized(store) {
        if (store.uploads[id] !== u || u.state != "processing") return
        u.updatedAt = now()
        val problem = when {
            !store.processingAvailable -> "processing_unavailable: the media service is down; retry the upload later"
            data.size.toLong() != u.bytes -> "size_mismatch: ${data.size} bytes arrived, ${u.bytes} were declared"
            checksum != u.checksum -> "checksum_mismatch: the file's SHA-256 is not the declared checksum"
            thumb == null -> "processing_failed: no preview could be made"
            else -> null
        }
        if (problem != null) { u.state = "failed"; u.error = problem; return }
        val a = Asset(newId(), u.spaceId, u.id, u.filename, "", u.mime, data, checksum, thumb!!.first, thumb.second, u.userId)
        store.assets[a.id] = a
        u.targets.mapNotNull { store.frames[it] }
            .filter { it.spaceId == u.spaceId && it.pairing == "bound" && store.role(u.userId, it) != null }
            .forEach { store.place(it, a) }
        u.albumId?.let { store.albums[it] }?.takeIf { it.spaceId == u.spaceId }?.let { store.addToAlbum(it, a) }
        u.assetId = a.id; u.state = "ready"; u.data = ByteArrayOutputStream()
    }
}

/** A JPEG at most 480 px on its long side for pictures ImageIO reads; a plain PNG tile otherwise (videos). */
fun thumbnail(data: ByteArray, mime: String, seed: String): Pair<ByteArray, String> {
    val image = if (mime.startsWith("image/")) runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() else null
    val out: BufferedImage
    if (image != null) {
        val scale = minOf(1.0, 480.0 / maxOf(image.width, image.height))
        val w = maxOf(1, (image.width * scale).roundToInt()); val h = maxOf(1, (image.height * scale).roundToInt())
        out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            color = Color.WHITE; fillRect(0, 0, w, h); drawImage(image, 0, 0, w, h, null); dispose()
        }
    } else {
        out = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            color = Color(seed.take(6).toIntOrNull(16) ?: 0x607080).darker(); fillRect(0, 0, 320, 240)
            color = Color.WHITE
            if (mime.startsWith("video/")) fillPolygon(intArrayOf(135, 135, 195), intArrayOf(90, 150, 120), 3) else fillRect(130, 80, 60, 80)
            dispose()
        }
    }
    val format = if (image != null) "jpg" else "png"
    val bytes = ByteArrayOutputStream().also { check(ImageIO.write(out, format, it)) { "No $format writer." } }.toByteArray()
    return bytes to if (image != null) "image/jpeg" else "image/png"
}

// ---- media: /media/{asset|export}/{id}/{thumb|display|original|zip}?expires=…&sig=… ----

internal fun StandInServer.media(ex: HttpExchange, path: String) {
    val parts = path.removePrefix("/media/").split("/")
    if (parts.size != 3) throw notFound("That file")
    val q = query(ex)
    if (!store.verify(path, q["expires"]?.toLongOrNull(), q["sig"])) throw ApiError(403, "invalid_link", "This link is not valid or has expired.")
    val (kind, id, variant) = parts
    val (bytes, type, name) = synchronized(store) {
        when (kind) {
            "asset" -> {
                val a = store.assets[id] ?: throw notFound("That memory")
                if (variant == "thumb") Triple(a.thumb, a.thumbMime, null) else Triple(a.data, a.mime, a.filename)
            }
            "export" -> {
                val e = store.exports[id]?.also { store.expire(it) }
                val zip = e?.zip?.takeIf { e.state == "ready" } ?: throw ApiError(410, "export_gone", "This export is no longer available.")
                Triple(zip, "application/zip", e.name)
            }
            else -> throw notFound("That file")
        }
    }
    val headers = mutableMapOf("Accept-Ranges" to "bytes")
    name?.let { headers["Content-Disposition"] = "attachment; filename=\"${it.replace("\"", "")}\"" }
    val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    if (range == null || bytes.isEmpty()) return send(ex, 200, bytes, type, headers)
    val (a, b) = range.destructured
    val size = bytes.size.toLong()
    val start = if (a.isEmpty()) maxOf(0, size - (b.toLongOrNull() ?: 0)) else a.toLong()
    val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
    if (start > end || start >= size) return sendJson(ex, 416, mapOf("error" to mapOf("code" to "bad_range", "message" to "Range not satisfiable.")), mapOf("Content-Range" to "bytes */$size"))
    send(ex, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type, headers + ("Content-Range" to "bytes $start-$end/$size"))
}

// ---- exports: a ZIP of the account's data and the originals it may take ----

internal fun StandInServer.buildExport(id: String) {
    val files = mutableListOf<Pair<String, ByteArray>>()
    val e = synchronized(store) {
        val e = store.exports[id]?.takeIf { it.state == "queued" } ?: return
        e.state = "processing"; e.phase = "preparing"
        val s = store
        val uid = e.userId
        val user = s.users[uid] ?: run { e.state = "failed"; e.phase = "failed"; e.error = "The account no longer exists."; return }
        val owned = s.spaces.values.filter { it.ownerId == uid }.map { it.id }.toSet()
        val frames = s.visibleFrames(uid)
        val assets = s.assets.values.filter { it.spaceId in owned || it.uploadedBy == uid }
        val paths = assets.associate { it.id to "memories/${it.id}/${it.filename.replace(Regex("[^A-Za-z0-9._ -]"), "_")}" }
        val account = mapOf(
            "exportedAt" to now(), "user" to s.userJson(user),
            "spaces" to s.spaces.values.filter { it.id in owned || frames.any { f -> f.spaceId == it.id } }.map { mapOf("id" to it.id, "name" to it.name, "ownerId" to it.ownerId) },
            "frames" to frames.map { s.frameJson(it, uid) },
            "members" to s.members.values.filter { m -> s.frames[m.frameId]?.spaceId in owned || m.userId == uid }.map { s.memberJson(it) },
            "albums" to s.albums.values.filter { it.spaceId in owned }.map { s.albumJson(it) + ("assetIds" to it.assets) },
            "memories" to assets.map { s.assetJson(it, uid) + ("file" to paths[it.id]) },
            "uploads" to s.uploads.values.filter { it.userId == uid }.map { s.uploadJson(it) },
            "supportRequests" to s.support.values.filter { it.userId == uid }.map { s.supportJson(it) },
            "purchases" to s.purchases.values.filter { it.userId == uid }.map { s.purchaseJson(it) },
        )
        files += "account.json" to pretty.encodeToString(JsonElement.serializer(), js(account)).toByteArray()
        assets.forEach { files += paths.getValue(it.id) to it.data }
        e.total = assets.size; e.phase = "archiving"; e.progress = 10
        e
    }
    val zip = runCatching {
        ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> files.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
        }.toByteArray()
    }
    synchronized(store) {
        if (store.exports[id] !== e || e.state != "processing") return
        zip.onFailure { e.state = "failed"; e.phase = "failed"; e.error = "The archive could not be written: ${it.message}"; return }
        e.zip = zip.getOrThrow(); e.checksum = sha256Hex(e.zip!!)
        e.attempted = e.total; e.skipped = 0; e.progress = 100
        e.state = "ready"; e.phase = "ready"; e.expiresAt = now().plus(Duration.ofHours(24))
    }
}

// ---- browser pages ----

private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun StandInServer.html(ex: HttpExchange, status: Int, title: String, body: String, headers: Map<String, String> = emptyMap()) =
    send(ex, status, "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>".toByteArray(), "text/html; charset=utf-8", headers)

/**
 * The local sign-in provider. Opening the page signs in as `?email=` (default `<provider>.user@jallador.test`)
 * and redirects to the app's redirectUri with `code`; `?error=access_denied` declines. Each page works once.
 */
internal fun StandInServer.localAuthPage(ex: HttpExchange, id: String) {
    val q = query(ex)
    val target = synchronized(store) {
        val la = store.localAuths.remove(id)?.takeIf { it.expiresAt.isAfter(now()) }
            ?: return html(ex, 404, "Sign-in link expired", "<p>Start signing in again in the app.</p>")
        val sep = if ('?' in la.redirectUri) "&" else "?"
        if (q["error"] != null) return@synchronized "${la.redirectUri}${sep}error=access_denied"
        val email = (q["email"] ?: la.email ?: "${la.provider}.user@jallador.test").lowercase()
        val code = token()
        store.oauthCodes[code] = OAuthCode(email, la.challenge, now().plus(Duration.ofMinutes(5)))
        "${la.redirectUri}${sep}code=$code"
    }
    html(ex, 302, "Continue to the app", "<p><a href=\"${esc(target)}\">Return to the app</a></p>", mapOf("Location" to target))
}

/** What an invitation link opens: the code to paste, and a link into the app. */
internal fun StandInServer.invitePage(ex: HttpExchange, token: String) {
    val known = synchronized(store) { store.invitations[token]?.takeIf { it.expiresAt.isAfter(now()) && it.acceptedBy == null } }
        ?: return html(ex, 404, "Invitation not found", "<p>This invitation expired or was already used.</p>")
    html(ex, 200, "Join a family", "<p>Open the app and paste this code:</p><p><code>${esc(known.token)}</code></p>" +
        "<p><a href=\"skyzoo://invite?code=${esc(known.token)}\">Open in the app</a></p>")
}

// ---- weather places: a small built-in gazetteer searched by name ----

private val PLACES = """
Amsterdam|NL|52.37|4.90|Europe/Amsterdam;Athens|GR|37.98|23.73|Europe/Athens;Auckland|NZ|-36.85|174.76|Pacific/Auckland;
Barcelona|ES|41.39|2.17|Europe/Madrid;Berlin|DE|52.52|13.40|Europe/Berlin;Buenos Aires|AR|-34.60|-58.38|America/Argentina/Buenos_Aires;
Cape Town|ZA|-33.92|18.42|Africa/Johannesburg;Chicago|US|41.88|-87.63|America/Chicago;Dublin|IE|53.35|-6.26|Europe/Dublin;
Lisbon|PT|38.72|-9.14|Europe/Lisbon;London|GB|51.51|-0.13|Europe/London;Los Angeles|US|34.05|-118.24|America/Los_Angeles;
Madrid|ES|40.42|-3.70|Europe/Madrid;Mexico City|MX|19.43|-99.13|America/Mexico_City;Milan|IT|45.46|9.19|Europe/Rome;
Montreal|CA|45.50|-73.57|America/Toronto;Mumbai|IN|19.08|72.88|Asia/Kolkata;New York|US|40.71|-74.01|America/New_York;
Oslo|NO|59.91|10.75|Europe/Oslo;Paris|FR|48.86|2.35|Europe/Paris;Rome|IT|41.90|12.50|Europe/Rome;
San Francisco|US|37.77|-122.42|America/Los_Angeles;Sao Paulo|BR|-23.55|-46.63|America/Sao_Paulo;Seoul|KR|37.57|126.98|Asia/Seoul;
Singapore|SG|1.35|103.82|Asia/Singapore;Stockholm|SE|59.33|18.07|Europe/Stockholm;Sydney|AU|-33.87|151.21|Australia/Sydney;
Tokyo|JP|35.68|139.69|Asia/Tokyo;Toronto|CA|43.65|-79.38|America/Toronto;Vienna|AT|48.21|16.37|Europe/Vienna;Zurich|CH|47.38|8.54|Europe/Zurich
""".split(";").map { it.trim().split("|") }

fun weatherSearch(q: String): List<Map<String, Any?>> {
    val term = q.trim().lowercase()
    if (term.length < 2) return emptyList()
    return PLACES.filter { it[0].lowercase().contains(term) }.sortedBy { !it[0].lowercase().startsWith(term) }.take(10).map { (name, country, lat, lon, zone) ->
        mapOf("id" to "$lat,$lon", "name" to name, "country" to country, "label" to "$name, $country",
            "latitude" to lat.toDouble(), "longitude" to lon.toDouble(), "timezone" to zone)
    }
}
