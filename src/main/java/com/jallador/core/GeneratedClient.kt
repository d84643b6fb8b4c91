package com.jallador.core

import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Typed calls named after method and path (`get_me_exports_id` is `GET me/exports/{id}`). Paths
 * match the ones the app reads back from the response cache, e.g. `me` and
 * `assets?spaceId=X&trash=true`, so query parameters are added only when set and in a fixed order.
 */
class GeneratedClient(private val transport: APITransport) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun get_me(): Boot = get("me")

    suspend fun get_me_exports(): List<AccountExport> = get("me/exports")

    suspend fun get_me_exports_id(id: String): AccountExport = get("me/exports/${Uri.encode(id)}")

    /** A short-lived link to the export's ZIP; Api.download checks the file against the export. */
    suspend fun get_me_exports_id_download(id: String): MediaURL = get("me/exports/${Uri.encode(id)}/download")

    suspend fun get_assets(spaceId: String, trash: String? = null, cursor: String? = null): AssetPage =
        get(path("assets", "spaceId" to spaceId, "trash" to trash, "cursor" to cursor))

    suspend fun get_assets_submissions_page(cursor: String? = null): AssetPage =
        get(path("assets/submissions/page", "cursor" to cursor))

    suspend fun post_invitations_preview(body: AcceptRequest): InvitationPreview =
        json.decodeFromJsonElement(transport.send("invitations/preview", "POST", json.encodeToJsonElement(body).jsonObject))

    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromJsonElement(transport.send(path, "GET", JsonObject(emptyMap())))

    private fun path(base: String, vararg query: Pair<String, String?>): String {
        val set = query.filter { it.second != null }
        if (set.isEmpty()) return base
        return base + "?" + set.joinToString("&") { (name, value) -> "$name=${Uri.encode(value)}" }
    }
}
