// Stand-in for the Jallador app's backend, for local runs and tests (not the real service).
// This file holds the operator calls under /operator/ (no auth): what frame devices and support
// staff do outside the app, for a person with curl or a test. StandInServer.kt lists them.
package com.jallador.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.time.Duration

internal fun StandInServer.operatorRoutes(r: Router) {
    val s = store
    fun userOf(c: Call) = (c.opt("userId")?.let { s.users[it] } ?: c.opt("email")?.let { s.userByEmail(it) })
        ?: throw notFound("That user (give email or userId)")

    fun deviceView(f: Frame) = mapOf(
        "frameId" to f.id, "name" to f.name, "pairing" to f.pairing, "code" to f.code, "codeExpiresAt" to f.codeExpiresAt,
        "spaceId" to f.spaceId, "claimedBy" to f.claimedBy, "online" to f.online, "syncEnabled" to f.syncEnabled,
        "settings" to f.settings, "settingsRevision" to f.settingsRevision, "appliedSettingsRevision" to f.appliedSettingsRevision,
        "content" to s.frameAssets(f).map { a -> mapOf("assetId" to a.id, "filename" to a.filename, "bytes" to a.bytes, "checksum" to a.checksum,
            "state" to s.deliveryState(f, a), "error" to f.deliveries[a.id]?.error) },
        "status" to s.frameStatus(f),
    )

    r.on("POST", "frames/pairing-code", Auth.NONE) { c ->
        val f = c.opt("frameId")?.let { s.frame(it) } ?: Frame(newId(), c.opt("name") ?: "Frame").also { s.frames[it.id] = it }
        if (f.pairing == "bound") throw ApiError(409, "already_bound", "This frame is connected to a family. Unbind it first.")
        var code: String
        do code = digits(8) while (s.frames.values.any { it.code == code })
        f.code = code; f.codeExpiresAt = now().plus(Duration.ofMinutes(10)); f.pairing = "unclaimed"; f.claimedBy = null; f.spaceId = null
        mapOf("frameId" to f.id, "code" to code, "expiresAt" to f.codeExpiresAt, "qr" to "jallador://pair?code=$code",
            "deviceToken" to f.deviceToken, "refreshToken" to f.deviceRefresh)
    }
    r.on("POST", "frames/confirm", Auth.NONE) { c ->
        val f = c.opt("frameId")?.let { s.frame(it) } ?: c.opt("code")?.let { code -> s.frames.values.firstOrNull { it.code == code } }
            ?: throw notFound("A frame with that code or id")
        if (f.pairing != "awaiting_device_confirmation") throw ApiError(409, "not_claimed", "Nobody has claimed this code yet (pairing is ${f.pairing}).")
        if (f.claimedAt!!.plus(Duration.ofMinutes(10)).isBefore(now())) { f.pairing = "ended"; throw ApiError(410, "claim_expired", "The claim expired.") }
        f.pairing = "bound"; f.code = null; f.online = true; f.lastSeenAt = now()
        f.syncEnabled = (s.activeFrames(f.spaceId!!) - f).size < FREE_FRAMES
        if (c.bool("syncExisting") == true) s.syncExisting(f)
        deviceView(f)
    }
    r.on("POST", "frames/{id}/end", Auth.NONE) { c ->
        val f = s.frame(c["id"])
        if (f.pairing == "bound") throw ApiError(409, "already_bound", "This frame is connected; the owner can unbind it.")
        f.pairing = "ended"; f.code = null
        deviceView(f)
    }
    r.on("POST", "frames/{id}/downloads", Auth.NONE) { c ->
        val f = s.frame(c["id"])
        if (f.pairing != "bound") throw ApiError(409, "not_bound", "This frame isn't connected to a family.")
        val state = c.opt("state") ?: "ready"
        if (state !in setOf("ready", "downloading", "failed", "queued")) throw bad("state must be ready, downloading, failed or queued.")
        val ids = (c.body["assetIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: f.content.toList()
        ids.forEach { if (it !in f.content) throw notFound("Memory $it on this frame") }
        val error = if (state == "failed") c.opt("error") ?: "download_failed" else null
        ids.forEach { f.deliveries[it] = Delivery(state, error) }
        f.online = true; f.lastSeenAt = now()
        s.frameStatus(f)
    }
    r.on("POST", "frames/{id}/state", Auth.NONE) { c ->
        val f = s.frame(c["id"])
        c.bool("online")?.let { f.online = it; if (it) f.lastSeenAt = now() }
        c.bool("syncEnabled")?.let { f.syncEnabled = it }
        c.long("appliedSettingsRevision")?.let { f.appliedSettingsRevision = it }
        if (c.bool("applySettings") == true) f.appliedSettingsRevision = f.settingsRevision
        f.revision++
        deviceView(f)
    }
    r.on("GET", "frames/{id}", Auth.NONE) { c -> deviceView(s.frame(c["id"])) }

    r.on("POST", "support-requests", Auth.NONE) { c ->
        val user = userOf(c)
        val seconds = c.long("expiresInSeconds") ?: Duration.ofDays(7).seconds
        val req = SupportRequest(newId(), user.id, c.opt("reason") ?: "Support needs to see a memory to help you.", now().plusSeconds(seconds))
        s.support[req.id] = req
        s.supportJson(req)
    }
    r.on("GET", "support-requests/{id}", Auth.NONE) { c ->
        val req = s.support[c["id"]] ?: throw notFound("That support request")
        val view = s.supportJson(req)
        val preview = req.assetId?.takeIf { req.state == "granted" && it in s.assets }?.let { s.mediaUrl(c.base, "asset", it, "display") }
        view + mapOf("userId" to req.userId, "previewUrl" to preview)
    }
    r.on("POST", "invitations", Auth.NONE) { c ->
        val f = s.frame(c.str("frameId")).takeIf { it.pairing == "bound" } ?: throw ApiError(409, "not_bound", "This frame isn't connected to a family.")
        val role = c.opt("role") ?: "contributor"
        if (role !in setOf("admin", "contributor")) throw bad("role must be admin or contributor.")
        invite(c.base, f, role, c.bool("viewAll") ?: (role == "admin"), s.spaces.getValue(f.spaceId!!).ownerId)
    }
    r.on("POST", "processing", Auth.NONE) { c ->
        s.processingAvailable = c.bool("available") ?: throw bad("available is required.")
        mapOf("available" to s.processingAvailable)
    }
    r.on("POST", "sessions/expire", Auth.NONE) { c ->
        val user = userOf(c)
        val tokens = s.access.values.filter { it.userId == user.id }
        tokens.forEach { it.expiresAt = now().minusSeconds(1) }
        mapOf("userId" to user.id, "expired" to tokens.size)
    }
}
