package com.jallador.core

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.roundToLong

/** Lowercase hex SHA-256 of the bytes. */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

@JvmName("sha256Of") fun ByteArray.sha256(): String = sha256(this)

/**
 * Decimal units, as Android's file-size formatter uses: 999 B, then 1 kB. One decimal below 10 of
 * a unit (e.g. 1.5 MB), whole numbers above.
 */
fun prettyBytes(bytes: Long): String {
    if (bytes < 1000) return "$bytes B"
    val units = listOf("kB", "MB", "GB", "TB", "PB", "EB")
    var value = bytes / 1000.0
    var unit = 0
    // 999,500 bytes would round to "1000 kB", so it moves up to "1 MB".
    while (value >= 999.5 && unit < units.lastIndex) {
        value /= 1000
        unit++
    }
    val number = if (value < 9.95) String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0") else value.roundToLong().toString()
    return "$number ${units[unit]}"
}

/** What a plan includes: storage for originals and how many frames may sync. */
data class PlanLimits(val capacity: Long, val frames: Long)

fun plan(tier: String): PlanLimits = when (tier) {
    "free" -> PlanLimits(2_000_000_000, 1)
    "family" -> PlanLimits(200_000_000_000, 5)
    "premium" -> PlanLimits(2_000_000_000_000, 20)
    else -> throw IllegalArgumentException("Unknown plan: $tier")
}

private val invitationToken = Regex("[A-Za-z0-9_-]{6,128}")

/**
 * The invitation code in a typed code or in an invitation link: skyzoo://invite?code=X,
 * skyzoo://invite/X or https://host/invite/X. A link must name "invite", so another app link (such
 * as a sign-in callback carrying a code) is not taken for an invitation. Null when there is none.
 */
fun invitationCode(value: String): String? {
    val text = value.trim()
    val code = if (!text.contains("://")) text else {
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        // For a custom scheme the host is the first word of the route (skyzoo://invite/X).
        val parts = listOfNotNull(uri.host) + uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        val route = parts.indexOf("invite")
        if (route < 0) return null
        val query = uri.rawQuery.orEmpty().split('&').map { it.substringBefore('=') to it.substringAfter('=', "") }
        query.firstOrNull { it.first == "code" }?.second?.let { URLDecoder.decode(it, "UTF-8") } ?: parts.getOrNull(route + 1)
    }
    return code?.takeIf { invitationToken.matches(it) }
}
