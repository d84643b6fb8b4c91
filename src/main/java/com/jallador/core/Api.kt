/*
 * Sends JSON requests to the server over OkHttp and returns each reply's "data" element. It keeps
 * the signed-in session and the device credentials in the vault, and caches GET replies per
 * identity in the local database. A session generation counter is bumped each time the user
 * changes. raw snapshots the session and generation before a request and checks them again before
 * it caches or returns a reply. Switching sessions goes through changeSession under identityLock:
 * it retires other users' uploads and caches, then sends queued upload cancellations.
 */
package com.jallador.core

import android.content.Context
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(context: Context) : APITransport {
    private val application = context.applicationContext
    /**
     * Holds per-user "account-<id>" and "original-<id>" folders, which are removed when that user
     * stops being the signed-in one.
     */
    private val accountExports = File(context.applicationContext.filesDir, "exports")
    val vault = Vault(context.applicationContext)
    /**
     * Unknown keys in replies are ignored, and null properties are left out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val dao = LocalDatabase.get(context).dao()
    /**
     * Connect timeout of 20 s and read timeout of 120 s; flushUploadCancellations builds a client
     * from this one with a much shorter call limit.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Read from the vault on every access, so a value saved by setBaseUrl applies to the next
     * request; it is stored without a trailing slash.
     */
    val baseUrl get() = vault["base_url"] ?: "https://www.photoframe.example"
    fun mediaUrl(value: String): String {
        val uri = android.net.Uri.parse(value)
        if (uri.host !in listOf("localhost", "127.0.0.1", "10.0.2.2")) return value
        return "$baseUrl${uri.encodedPath}${uri.encodedQuery?.let { "?$it" }.orEmpty()}"
    }

    fun uploadUrl(value: String, transport: String?) = when (transport) {
        "gateway" -> {
            val upload = android.net.Uri.parse(value)
            val configured = android.net.Uri.parse(baseUrl)
            val dev = configured.host
            if (BuildConfig.DEBUG && upload.host in listOf("localhost", "127.0.0.1", "10.0.2.2") && dev in listOf("localhost", "127.0.0.1", "10.0.2.2")) {
                upload.buildUpon().encodedAuthority("$dev${if (upload.port >= 0) ":${upload.port}" else ""}").build().toString()
            } else value
        }
        else -> mediaUrl(value)
    }
    fun setBaseUrl(value: String) {
        // A failed check throws IllegalArgumentException, and nothing is saved.
        require(value.startsWith("https://") || (BuildConfig.DEBUG && value.startsWith("http://"))) { "Use an HTTPS server." }
        vault["base_url"] = value.trimEnd('/')
    }

    /**
     * Reads and writes happen under sessionMonitor. When the user id differs (sign-in, sign-out or
     * switch), the pending oauth_attempt is cleared, the generation is raised and the old user's
     * export folders are deleted. A same-user write, such as a token refresh, keeps the
     * generation.
     */
    var session: Session?
        get() = synchronized(sessionMonitor) { storedSession() }
        set(value) = synchronized(sessionMonitor) {
            val old = storedSession()?.user?.id
            val new = value?.user?.id
            if (old != new) {
                vault["oauth_attempt"] = null
                vault["session_generation"] = (storedGeneration() + 1).toString()
                if (old != null) File(accountExports, "account-$old").deleteRecursively()
                if (old != null) File(accountExports, "original-$old").deleteRecursively()
            }
            vault["session"] = value?.let { json.encodeToString(value) }
        }
    /**
     * Stored JSON that cannot be decoded reads as null instead of throwing.
     */
    var device: DeviceCredentials?
        get() = vault["device"]?.let { runCatching { json.decodeFromString<DeviceCredentials>(it) }.getOrNull() }
        set(value) { vault["device"] = value?.let { json.encodeToString(it) } }

    private fun changedIdentity(): Nothing = throw ApiException("session_changed", "The sign-in account changed. Reopen your family space.", 409)

    /**
     * With expectedGeneration set, the call fails with session_changed when the account changed
     * after the caller read accountGeneration.
     */
    suspend fun replaceSession(value: Session?, expectedGeneration: Long? = null) = changeSession(value, null, expectedGeneration)

    /**
     * Runs in this order: generation check, store, retire other users' uploads, and drop the
     * deleted user's queued cancellations. It then sends the previous user's cancellations with
     * the previous token, unless that user was deleted, and finally the new user's.
     */
    private suspend fun changeSession(value: Session?, deletedUser: String?, expectedGeneration: Long?) = identityLock.withLock {
        if (expectedGeneration != null && accountGeneration != expectedGeneration) changedIdentity()
        val old = session
        session = value
        retireUploadsExcept(value?.user?.id)
        if (deletedUser != null) dao.clearCancellations(deletedUser)
        if (old != null && old.user.id != value?.user?.id && old.user.id != deletedUser) {
            flushUploadCancellations(old)
        }
        value?.let { flushUploadCancellations(it) }
    }

    /**
     * Does nothing when signed out.
     */
    suspend fun reconcileUploadIdentity() = identityLock.withLock {
        val current = session ?: return@withLock
        retireUploadsExcept(current.user.id)
        flushUploadCancellations(current)
    }

    /**
     * For each upload not owned by user, it marks the row retired and waits for its WorkManager
     * job to be cancelled. The file is deleted only when it sits directly in filesDir/uploads. A
     * file elsewhere that still exists throws IOException before removeUpload, so the row stays
     * and a later call can try again.
     */
    private suspend fun retireUploadsExcept(user: String?) {
        dao.allUploads().filter { it.userId != user }.forEach { upload ->
            dao.retireUpload(upload)
            withContext(Dispatchers.IO) {
                WorkManager.getInstance(application).cancelUniqueWork("upload-${upload.id}").result.get()
                val original = File(upload.path)
                val uploads = File(application.filesDir, "uploads").canonicalFile
                if (original.canonicalFile.parentFile == uploads) LocalFiles.deleteIfExists(original)
                else if (original.exists()) throw IOException("Could not safely clear a saved original. Please retry signing out.")
            }
            dao.removeUpload(upload.id)
        }
        // Cache keys written by raw look like "<user>:<path>", so for user "u1" the pattern is
        // "u1:%", and "signed-out:%" when no user is given.
        val scope = (user ?: "signed-out") + ":%"
        dao.clearOtherUserCache(scope)
        withContext(Dispatchers.IO) {
            accountExports.listFiles()?.filter { it.name.startsWith("account-") && it.name != "account-$user" }?.forEach { it.deleteRecursively() }
        }
    }

    /** Best-effort: each call and the whole flush are time-limited. */
    private suspend fun flushUploadCancellations(identity: Session) {
        // A cancellation is removed only after a 2xx reply. Failures, exceptions and items not
        // reached before the 5 s overall limit stay queued for the next flush.
        val items = dao.cancellations(identity.user.id)
        val client = http.newBuilder().callTimeout(2, TimeUnit.SECONDS).build()
        withTimeoutOrNull(5_000) {
            items.forEach {
                val request = Request.Builder()
                    .url("$baseUrl/v1/me/uploads/${it.clientUploadId}/cancel")
                    .header("Authorization", "Bearer ${identity.accessToken}")
                    .header("x-jallador-user", identity.user.id)
                    .post(JsonObject(emptyMap()).toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val cancelled = withContext(Dispatchers.IO) {
                    runCatching { client.newCall(request).execute().use { response -> response.isSuccessful } }.getOrDefault(false)
                }
                if (cancelled) dao.removeCancellation(it)
            }
        }
    }

    /**
     * refreshLock makes concurrent 401s refresh only once. A caller whose previousToken no longer
     * matches the stored token returns, because another caller has already refreshed.
     */
    suspend fun refreshUserToken(previousToken: String, userId: String) {
        refreshLock.withLock {
            val generation = accountGeneration
            val old = session?.takeIf { it.user.id == userId } ?: throw ApiException("session_changed", "Sign in to resume your own uploads.", 401)
            if (old.accessToken != previousToken) return@withLock
            // A missing refresh token is sent as an empty string.
            val body = objectOf("refreshToken" to j(old.refreshToken ?: ""))
            val raw = raw("auth/refresh", "POST", body, false, false)
            val refreshed = json.decodeFromJsonElement<Session>(raw)
            // The refreshed session is stored only if the generation and user are unchanged, the
            // reply is for the same user, and no other write replaced the token in the meantime.
            identityLock.withLock {
                if (accountGeneration != generation) changedIdentity()
                val currentUser = session?.user?.id
                if (currentUser != userId || refreshed.user.id != userId) changedIdentity()
                if (session?.accessToken == old.accessToken) session = refreshed
            }
        }
    }

    /**
     * Device-auth calls skip every identity check. Retries pass expectedUserId and
     * expectedGeneration so that a second attempt cannot run as a different account.
     */
    suspend fun raw(path: String, method: String = "GET", body: JsonObject? = null, deviceAuth: Boolean = false, retry: Boolean = true, etag: String? = null, expectedUserId: String? = null, expectedGeneration: Long? = null): JsonElement {
        val observedAccount = if (deviceAuth) null to 0L else accountSnapshot()
        val observedSession = observedAccount.first
        val observedGeneration = observedAccount.second
        if (expectedUserId != null && observedSession?.user?.id != expectedUserId) changedIdentity()
        if (expectedGeneration != null && observedGeneration != expectedGeneration) changedIdentity()
        val observedToken = if (deviceAuth) device?.deviceToken else observedSession?.accessToken
        // Throws session_changed (409) when the generation or user id differs from the snapshot,
        // so one account's reply is never returned or cached for another.
        fun checkIdentity() {
            if (deviceAuth) return
            if (accountGeneration != observedGeneration || session?.user?.id != observedSession?.user?.id) changedIdentity()
        }
        val url = baseUrl + "/v1/" + path
        val request = Request.Builder().url(url).apply {
            if (observedToken != null) header("Authorization", "Bearer $observedToken")
            if (!deviceAuth && observedSession != null) header("x-jallador-user", observedSession.user.id)
            if (etag != null) header("If-None-Match", etag)
            if (method != "GET") method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody("application/json".toMediaType()))
        }.build()
        // For example, user "u1" requesting "frames" gives "u1:frames"; device calls use "device:"
        // and calls with no session use "public:".
        val cacheKey = "${if (deviceAuth) "device" else observedSession?.user?.id ?: "public"}:$path"
        // Only GETs are cached, and export paths are never cached.
        val cacheable = method == "GET" && !path.startsWith("me/exports")
        return try {
            val parsed = withContext(Dispatchers.IO) {
                http.newCall(request).execute().use { response ->
                    if (response.code == 304) {
                        // Not modified: serve the cached copy
                        json.parseToJsonElement(dao.cache(cacheKey)?.json ?: throw IOException("Manifest cache unavailable."))
                    } else {
                        // An empty body is read as "{}", so a success with no "data" yields
                        // JsonNull. A body that is not a JSON object, such as an intermediary's error
                        // page, fails as a network error, so a GET falls back to the cached copy.
                        val payload = try { json.parseToJsonElement(response.body?.string() ?: "{}").jsonObject }
                            catch (e: IllegalArgumentException) { throw IOException("The server's reply could not be read.", e) }
                        // An error reply's "error.code" and "error.message" become the
                        // ApiException, with defaults when they are absent.
                        if (!response.isSuccessful) {
                            val error = payload["error"]?.jsonObject
                            throw ApiException(error?.get("code")?.jsonPrimitive?.content ?: "request_failed", error?.get("message")?.jsonPrimitive?.content ?: "Please try again.", response.code)
                        }
                        payload["data"] ?: JsonNull
                    }
                }
            }
            // Checking and saving under identityLock keeps a cache write from interleaving with
            // changeSession, which clears other users' caches.
            identityLock.withLock {
                checkIdentity()
                if (cacheable) dao.saveCache(CachedResponse(cacheKey, parsed.toString()))
            }
            // Checked again after the lock is released, in case the account changed while the
            // cache was being saved.
            checkIdentity()
            parsed
        } catch (error: ApiException) {
            checkIdentity()
            // Only a 401 with a token is retried, and only once, because each retry passes retry =
            // false.
            if (error.status != 401 || !retry || observedToken == null) throw error
            if (!deviceAuth) {
                val userId = observedSession?.user?.id ?: throw error
                refreshUserToken(observedToken, userId)
                return raw(path, method, body, false, false, etag, userId, observedGeneration)
            }
            // The device token is refreshed only if no other caller has already replaced it. The
            // refresh request itself is not device-authenticated, and a JsonNull reply decodes to
            // null, which clears the stored device.
            refreshLock.withLock {
                if (device?.deviceToken == observedToken) {
                    val old = device ?: throw error
                    val value = raw("device/refresh", "POST", objectOf("refreshToken" to j(old.refreshToken)), false, false)
                    if (device?.deviceToken == old.deviceToken) device = json.decodeFromJsonElement<DeviceCredentials?>(value)
                }
            }
            // The retry runs as the device again, without identity expectations.
            raw(path, method, body, true, false, etag, null, null)
        } catch (error: IOException) {
            checkIdentity()
            // A network or parse failure on a cacheable GET falls back to the cached copy;
            // otherwise the error is rethrown.
            if (!cacheable) throw error
            val cached = dao.cache(cacheKey) ?: throw error
            checkIdentity()
            json.parseToJsonElement(cached.json)
        }
    }

    /**
     * Decodes the "data" element of a GET reply into T.
     */
    suspend inline fun <reified T> get(path: String, deviceAuth: Boolean = false): T =
        json.decodeFromJsonElement(raw(path, deviceAuth = deviceAuth))

    /**
     * Paths under "device/" use the device token, except register and refresh, which are sent with
     * the user's credentials if any.
     */
    override suspend fun send(path: String, method: String, body: JsonObject) =
        raw(path, method, body, deviceAuth = path.startsWith("device/") && path != "device/register" && path != "device/refresh")

    suspend inline fun <reified T> post(path: String, body: JsonObject = JsonObject(emptyMap()), deviceAuth: Boolean = false): T =
        json.decodeFromJsonElement(raw(path, "POST", body, deviceAuth))

    /** A stored session that can no longer be read is dropped, so the app starts signed out. */
    fun restoreSession() = synchronized(sessionMonitor) { if (vault["session"] != null && storedSession() == null) session = null }

    /**
     * The sign-in options from the server's config. A debug build's loopback server counts as TLS:
     * its traffic never leaves the machine.
     */
    suspend fun authMethods(): AuthMethods {
        // Each capability flag comes from the server config, while the first argument reflects the
        // transport.
        val offered = json.decodeFromJsonElement<AppConfiguration>(raw("config")).capabilities
        val loopback = BuildConfig.DEBUG && android.net.Uri.parse(baseUrl).host in listOf("localhost", "127.0.0.1", "10.0.2.2")
        return AuthMethods(baseUrl.startsWith("https://") || loopback, offered.google, offered.apple, offered.mail, offered.passkey)
    }

    /** Returns the link to share. A helper ("admin") invitation lets the invitee manage the frame. */
    suspend fun sendInvitation(frameId: String, helper: Boolean): String {
        // A helper invitation is sent with the "admin" role, anything else with "contributor".
        val reply = raw("frames/$frameId/invitations", "POST", objectOf("role" to j(if (helper) "admin" else "contributor")))
        // A link the invitee's app could not read is not handed out.
        return json.decodeFromJsonElement<MediaURL>(reply).url.also { check(invitationCode(it) != null) { "The server sent an invitation link this app can't open." } }
    }

    /** Saves an export's ZIP to output; one whose size or SHA-256 differs from the export is deleted. */
    suspend fun download(ticket: MediaURL, output: File, export: AccountExport) =
        downloadVerified(http, mediaUrl(ticket.url), output, export.bytes, export.checksum)

    /**
     * Clears the session first, so other users' uploads are retired, then clears the whole
     * response cache.
     */
    suspend fun logout() { replaceSession(null); dao.clearCache() }
    suspend fun deleteAccount(confirmation: String) {
        // Session and generation are read together, so the final changeSession fails if another
        // account took over in between.
        val (observed, generation) = accountSnapshot()
        val deleted = observed?.user?.id ?: changedIdentity()
        raw("me", "DELETE", objectOf("confirm" to j(confirmation)), expectedUserId = deleted)
        // If the account switched during the delete, the session is not cleared: changeSession
        // checks the generation again under identityLock.
        if (session?.user?.id != deleted) changedIdentity()
        // Passing the deleted user drops that user's queued cancellations instead of sending them.
        changeSession(null, deleted, generation)
        dao.clearCache()
    }

    /**
     * An unreadable stored session reads as null.
     */
    private fun storedSession() = vault["session"]?.let { runCatching { json.decodeFromString<Session>(it) }.getOrNull() }
    /**
     * A missing or non-numeric generation counts as 0.
     */
    private fun storedGeneration() = vault["session_generation"]?.toLongOrNull() ?: 0L
    /**
     * Reads session and generation under one hold of the monitor, so the pair is consistent.
     */
    private fun accountSnapshot() = synchronized(sessionMonitor) { storedSession() to storedGeneration() }
    val accountGeneration get() = synchronized(sessionMonitor) { storedGeneration() }

    /**
     * The locks belong to the class, not to an instance, so every Api object shares them.
     * refreshUserToken takes refreshLock before identityLock, and raw takes identityLock on its
     * own.
     */
    companion object {
        private val refreshLock = Mutex()
        private val identityLock = Mutex()
        private val sessionMonitor = Any()
    }
}
