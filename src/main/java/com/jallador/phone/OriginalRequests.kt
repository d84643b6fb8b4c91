/*
 * Fetches a stored original page as an authenticated request, turning OkHttp's callback into a
 * suspending call whose coroutine cancellation also cancels the HTTP call. Around each request and
 * token refresh it checks that the coroutine is still active and that the session user, account
 * generation and endpoint still match the caller's, so a reply is dropped if the account changed.
 * A first 401 triggers one token refresh and retry. Error replies become ApiException built from
 * the body's error object; success decodes its data field.
 */
package com.jallador.phone

import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.StoredOriginalPage
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

suspend fun Api.freshOriginalPage(
    user: String,
    generation: Long,
    endpoint: String,
    path: String,
): StoredOriginalPage {
    // Every loop pass assigns this before it can break, so the non-null assertion after the loop
    // holds.
    var response: Pair<Int, String>? = null
    for (attempt in 0 until 2) {
        currentCoroutineContext().ensureActive()
        requireCurrentIdentity(user, generation, endpoint)
        // Read on each attempt so the retry sends the refreshed token.
        val bearerToken = session?.accessToken
            ?: throw IllegalStateException("Sign in to view stored originals.")
        val request = Request.Builder()
            .url("${endpoint}/v1/$path")
            .header("Authorization", "Bearer $bearerToken")
            .header("x-jallador-user", user)
            .build()
        response = suspendCancellableCoroutine { cont: CancellableContinuation<Pair<Int, String>> ->
            val call = http.newCall(request)
            // A cancelled call then fails in OkHttp, but the isActive guards stop a second resume.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (cont.isActive) cont.resumeWithException(error)
                }
                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        // A missing body becomes an empty JSON object so parsing below still gets
                        // an object.
                        response.use { it.code to (it.body?.string() ?: "{}") }
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                        return
                    }
                    if (cont.isActive) cont.resume(result)
                }
            })
        }
        currentCoroutineContext().ensureActive()
        requireCurrentIdentity(user, generation, endpoint)
        val (status, _) = response
        // Example: attempt 0 gets 401 and refreshes; attempt 1 breaks whatever its status, so a
        // second 401 surfaces as ApiException.
        if (status != 401 || attempt > 0) break
        // Refresh the rejected token and retry once with the newly-current token.
        refreshUserToken(bearerToken, user)
        // Rechecked after the refresh so the retry never goes out for a different account or
        // endpoint.
        currentCoroutineContext().ensureActive()
        requireCurrentIdentity(user, generation, endpoint)
    }
    val (status, body) = response!!
    val root = json.parseToJsonElement(body).jsonObject
    if (status !in 200..299) {
        val error = root["error"]?.jsonObject
        throw ApiException(
            error?.get("code")?.jsonPrimitive?.content ?: "request_failed",
            error?.get("message")?.jsonPrimitive?.content ?: "Please try again.",
            status,
        )
    }
    return json.decodeFromJsonElement(root["data"] ?: JsonNull)
}

// Fails when the signed-in user, account generation or endpoint no longer match the request's.
private fun Api.requireCurrentIdentity(userId: String, generation: Long, baseUrl: String) {
    // A null session also fails, since its id cannot equal the requested user.
    if (session?.user?.id != userId || accountGeneration != generation || this.baseUrl != baseUrl) {
        throw IllegalStateException("The sign-in account changed. Reopen stored originals.")
    }
}
