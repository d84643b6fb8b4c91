/*
 * Runs a PKCE sign-in with Apple or Google in two halves. start makes a random verifier, saves one
 * attempt record in api.vault under KEY and opens the provider page; finish later gets the
 * callback URI, matches it to that record and trades the code and verifier for a Session. The
 * record ties the callback to the account generation and base URL current at start, so a change in
 * between makes finish return false.
 */
package com.jallador.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.jallador.core.Api
import com.jallador.core.Session
import com.jallador.core.j
import com.jallador.core.objectOf
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class OAuth(private val activity: Activity, private val api: Api) {
    suspend fun start(provider: String) {
        require(provider in listOf("apple", "google"))
        val config = api.raw("config").jsonObject
        // 48 random bytes encode to a 64-character base64url verifier with no padding or line
        // breaks.
        val verifierBytes = ByteArray(48).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The challenge is the SHA-256 of the verifier text and encodes to 43 characters.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val attemptId = UUID.randomUUID().toString()
        val redirect = "skyzoo://auth?attempt=$attemptId"
        // The attempt expires 300000 ms, five minutes, after start; the verifier stays on the
        // device until finish posts it.
        val attempt = objectOf("id" to j(attemptId), "verifier" to j(verifier),
            "generation" to j(api.accountGeneration), "endpoint" to j(api.baseUrl),
            "expires" to j(System.currentTimeMillis() + 300_000))
        // Local servers start the provider exchange themselves; otherwise
        // PKCE goes straight to the cloud authorize endpoint.
        val local = config["local"]?.jsonPrimitive?.boolean == true
        val authUri = if (local) {
            val body = objectOf("provider" to j(provider), "challenge" to j(challenge), "redirectUri" to j(redirect))
            val reply = api.raw("auth/local/start", "POST", body).jsonObject
            Uri.parse(api.mediaUrl(reply["url"]!!.jsonPrimitive.content))
        } else {
            val cloudUrl = config["supabaseUrl"]?.jsonPrimitive?.content
                ?.takeIf { it != "null" }
                ?: error("This sign-in option needs the cloud account configuration.")
            Uri.parse("$cloudUrl/auth/v1/authorize").buildUpon()
                .appendQueryParameter("provider", provider)
                .appendQueryParameter("redirect_to", redirect)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "s256")
                .build()
        }
        // Clearing oauth_verifier and overwriting KEY leaves a single pending attempt, so a
        // callback from an earlier start no longer matches.
        api.vault.set("oauth_verifier", null)
        api.vault.set(KEY, attempt.toString())
        // If no activity can open the URI, the saved attempt is removed before the error is
        // rethrown.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, authUri)) }
        catch (error: Exception) { api.vault.set(KEY, null); throw error }
    }

    suspend fun finish(uri: Uri): Boolean {
        // URIs that are not an auth callback, or whose attempt id differs, return false and leave
        // the stored record in place.
        if (uri.scheme !in listOf("skyzoo", "jallador") || uri.host != "auth") return false
        if ((uri.path ?: "") !in listOf("", "/")) return false
        val raw = api.vault.get(KEY) ?: return false
        val attempt = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return false
        if (uri.getQueryParameter("attempt") != attempt["id"]?.jsonPrimitive?.content) return false
        // The record is deleted before errors are checked, so each attempt can finish once and any
        // failure needs a new start.
        api.vault.set(KEY, null)
        // An error may also arrive in the fragment, which is reparsed as a query string to read
        // it.
        val error = uri.getQueryParameter("error")
            ?: uri.fragment?.let { Uri.parse("skyzoo://auth?$it").getQueryParameter("error") }
        if (error == "access_denied") return false
        if (error != null) error("Sign-in could not be completed. Start again.")
        val generation = attempt["generation"]!!.jsonPrimitive.long
        if (api.accountGeneration != generation || api.baseUrl != attempt["endpoint"]!!.jsonPrimitive.content) return false
        // With start at time T, a callback at T + 300000 or later fails, because the check uses
        // <=.
        if (attempt["expires"]!!.jsonPrimitive.long <= System.currentTimeMillis()) require(false) { "This sign-in expired. Start again." }
        val code = uri.getQueryParameter("code") ?: error("Sign-in did not return an authorization code.")
        val verifier = attempt["verifier"]!!.jsonPrimitive.content
        val body = objectOf("code" to j(code), "verifier" to j(verifier))
        val session = api.json.decodeFromJsonElement<Session>(api.raw("auth/oauth", "POST", body, false))
        // The base URL is checked again because it may change while the exchange request is
        // suspended.
        if (api.baseUrl != attempt["endpoint"]!!.jsonPrimitive.content) return false
        api.replaceSession(session, generation)
        return true
    }

    companion object { private const val KEY = "oauth_attempt" }
}
