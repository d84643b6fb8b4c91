/*
 * Holds the phone screen's state for a signed-in user in a StateFlow and runs its background work
 * through action(). action() tags each job with the current epoch and account generation.
 * leaveContext() advances the epoch and cancels jobs, so older work can be told apart from current
 * work. At startup it restores the session and loads, polls saved preparations every 2.5 seconds,
 * and refreshes the library when uploads of the shown space turn ready. Cover choices live in
 * private shared preferences and are echoed in coverChoices.
 */
package com.jallador.phone

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jallador.core.AcceptRequest
import com.jallador.core.Album
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.AppConfiguration
import com.jallador.core.Asset
import com.jallador.core.AssetPage
import com.jallador.core.Boot
import com.jallador.core.Entitlement
import com.jallador.core.Frame
import com.jallador.core.FrameSettings
import com.jallador.core.FrameStatus
import com.jallador.core.GeneratedClient
import com.jallador.core.InvitationPreview
import com.jallador.core.Member
import com.jallador.core.PendingUpload
import com.jallador.core.PhonePairingStatus
import com.jallador.core.Session
import com.jallador.core.Upload
import com.jallador.core.UploadWorker
import com.jallador.core.invitationCode
import com.jallador.core.j
import com.jallador.core.objectOf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PhoneModel(application: Application) : AndroidViewModel(application) {
    val api = Api(application)
    val state = MutableStateFlow(PhoneState())
    val queue = api.dao.watchUploads()
    val removals = api.dao.watchCancellations()
    internal val pairing = MutableStateFlow<PairingProgress?>(null)
    private val actions = mutableSetOf<Action>()
    private val originalPreparations = OriginalPreparations(application, api)
    private val covers = getApplication<Application>().getSharedPreferences("phone-frame-covers", Context.MODE_PRIVATE)
    /**
     * Seeds the map from stored preferences and keeps only entries whose value is a String.
     */
    val coverChoices = MutableStateFlow(covers.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap())
    private val preparationReports = mutableMapOf<PreparationContext, PreparationReport>()

    init {
        action {
            // The session is restored off the main thread, and load runs only when a session
            // exists afterwards.
            withContext(Dispatchers.IO) { api.restoreSession() }
            if (api.session != null) load()
        }
        // Periodically restores saved preparation reports until the model is cleared.
        viewModelScope.launch {
            while (isActive) {
                delay(2500)
                try {
                    withContext(Dispatchers.IO) { originalPreparations.restore() }
                    restorePreparationReports()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    state.value = state.value.copy(error = "Saved preparation could not be restored. Free storage and refresh to retry.")
                }
            }
        }
        viewModelScope.launch {
            // The ready uploads of the signed-in user's current space; a new non-empty set
            // refreshes the head of the library, and the distinct check keeps unrelated state
            // changes from refreshing it again.
            combine(queue, UserSpaceFlow(state)) { uploads, (user, space) -> if (user == null || space == null) emptySet() else readyUploadIds(uploads, user to space) }
                .distinctUntilChanged()
                .collect(LibraryRefreshCollector(this@PhoneModel))
        }
    }

    /**
     * Keyed by base URL and user, so pairing progress from one server or account is never read for
     * another.
     */
    private fun pairingKey(user: String) = "pairing:${api.baseUrl}:$user"

    private fun updatePairing(progress: PairingProgress?) {
        pairing.value = progress
        // Progress is persisted only with a session, and null progress is passed to the vault as a
        // null value.
        api.session?.user?.id?.let { user ->
            api.vault.set(pairingKey(user), progress?.let { objectOf("id" to j(it.id), "name" to j(it.name), "state" to j(it.state)).toString() })
        }
    }

    /**
     * For base URL B, user U and frame F this gives B|U|F, and with no session the middle part is
     * the text null.
     */
    fun coverKey(frameId: String): String = listOf(api.baseUrl, api.session?.user?.id, frameId).joinToString("|")

    fun saveCover(frameId: String, assetId: String?) {
        if (api.session == null) return
        val key = coverKey(frameId)
        covers.edit().putString(key, assetId).apply()
        // A null assetId drops the key from the map, matching putString with null, which removes
        // the preference.
        coverChoices.value = assetId?.let { coverChoices.value + (key to it) } ?: (coverChoices.value - key)
    }

    private fun preparationFor(space: String): PreparationReport? = api.session?.user?.id?.let {
        preparationReports[PreparationContext(it, api.accountGeneration, space)]
    }

    private class Action(val epoch: Long, val generation: Long, val acceptsSignIn: Boolean, val cancelOnSpaceChange: Boolean) {
        var job: Job? = null
    }

    /**
     * As a data class it compares by value, so a freshly built key removes the matching entry.
     */
    private data class PreparationContext(
        val user: String,
        val generation: Long,
        val space: String
    )

    /**
     * Every library read increments this counter, and a read publishes only while it still holds
     * the latest number.
     */
    private var browseRequest = 0
    // Id of the batch whose preparation is running; null when none is.
    private var preparationToken: String? = null
    private var preparationJob: Job? = null
    private var actionEpoch = 0L

    /**
     * Example: an action created at epoch 3 is stale once leaveContext raises the epoch to 4. The
     * generation check is skipped for actions started before boot was set.
     */
    private fun isCurrent(action: Action): Boolean =
        action.epoch == actionEpoch && (action.acceptsSignIn || action.generation == api.accountGeneration)

    /**
     * True only when all four still match the values captured when an action began. A bumped
     * epoch, an endpoint switch, an account change or a different user marks that action's results
     * as stale.
     */
    internal fun isCurrent(epoch: Long, endpoint: String, generation: Long, user: String) =
        actionEpoch == epoch && api.baseUrl == endpoint && api.accountGeneration == generation && api.session?.user?.id == user

    private fun leaveContext(accountChange: Boolean, clearPreparation: Boolean = accountChange) {
        actionEpoch += 1
        if (accountChange) {
            updatePairing(null)
            preparationReports.clear()
            if (clearPreparation) originalPreparations.clear()
        }
        // Iterates over a copy because cancelled jobs remove themselves from the set in their
        // finally block.
        actions.toList().forEach { if (accountChange || it.cancelOnSpaceChange) it.job?.cancel() }
        // A space change keeps the current preparation, and only an account change clears it.
        state.value = state.value.copy(error = null, busy = false, preparation = if (accountChange) null else state.value.preparation)
    }

    fun action(cancelOnSpaceChange: Boolean = true, work: suspend () -> Unit): Job {
        val action = Action(actionEpoch, api.accountGeneration, state.value.boot == null, cancelOnSpaceChange)
        lateinit var job: Job
        // Starting lazily lets the job be stored and registered before work runs. viewModelScope
        // could otherwise run a quick body to its finally before registration.
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try { runAction(work, action) } catch (e: CancellationException) {}
        }
        action.job = job
        actions += action
        state.value = state.value.copy(error = null, busy = true)
        job.start()
        return job
    }

    private suspend fun runAction(work: suspend () -> Unit, action: Action) {
        try {
            work()
        } catch (error: CancellationException) {
            // Cancellation is passed on unchanged instead of being reported as a failure.
            throw error
        } catch (error: Exception) {
            // A superseded action's failure leaves the status alone; a null message falls back to a
            // generic prompt.
            if (isCurrent(action)) {
                state.value = state.value.copy(error = error.message ?: "Please try again.")
            }
        } finally {
            withContext(NonCancellable) { finishAction(action) }
        }
    }

    private fun finishAction(action: Action) {
        actions.remove(action)
        // Busy is recomputed only in the current epoch, so an older action cannot clear it.
        if (action.epoch == actionEpoch) {
            state.value = state.value.copy(busy = actions.any { isCurrent(it) })
        }
    }

    /**
     * Cache entries are keyed as user:path, and a missing entry or one that fails to decode yields
     * null.
     */
    private suspend inline fun <reified T: Any> cached(user: String, path: String): T? = api.dao.cache("$user:$path")?.let { response -> runCatching { api.json.decodeFromString<T>(response.json) }.getOrNull() }

    /**
     * Shows the cached boot data, syncs with the server and, if asked, resumes pending uploads.
     * load snapshots the endpoint, account generation, action epoch and user at its start, and
     * current() drops any result once one of these has changed.
     */
    suspend fun load(resumeUploads: Boolean = true) {
        val loadGeneration = api.accountGeneration
        val loadEpoch = actionEpoch
        val endpoint = api.baseUrl
        // Without a signed-in user, load returns before touching state.
        val user = api.session?.user?.id ?: return

        // Whether this load still belongs to the same action, server, account and user.
        fun current(): Boolean = isCurrent(loadEpoch, endpoint, loadGeneration, user)

        if (state.value.boot == null) {
            pairing.value = api.vault
                .get(pairingKey(user))
                ?.let {
                    // A missing or malformed field gives null progress instead of throwing.
                    runCatching {
                        val value = api.json.parseToJsonElement(it).jsonObject
                        PairingProgress(
                            value.getValue("id").jsonPrimitive.content,
                            value.getValue("name").jsonPrimitive.content,
                            value.getValue("state").jsonPrimitive.content,
                        )
                    }.getOrNull()
                }
            // The cached boot is ignored if it fails to decode, belongs to another user, or the
            // load is already stale.
            cached<Boot>(user, "me")
                ?.takeIf { it.user.id == user && current() }
                ?.let {
                    applyBoot(it)
                    primeLibrary()
                }
        }
        if (resumeUploads) {
            api.reconcileUploadIdentity()
            // Stale preparations are retired off the main thread before their reports are
            // restored.
            withContext(Dispatchers.IO) { originalPreparations.retireStale() }
            restorePreparationReports()
        }
        val boot = GeneratedClient(api).get_me()
        if (
            !current() ||
            boot.user.id != user
        ) return
        applyBoot(boot)
        // coroutineScope waits for all three lanes before uploads resume; each catches its own
        // failure, so one error does not cancel the others.
        coroutineScope {
            launch { runCatching { refreshLibrary() }.onFailure { error -> if (current()) state.update { it.copy(error = error.message) } } }
            launch { runCatching { refreshMetadata() }.onFailure { error -> if (current()) state.update { it.copy(error = error.message) } } }
            launch { runCatching { loadConfig(loadEpoch, endpoint, loadGeneration, user) }.onFailure { error -> if (current()) state.update { it.copy(error = error.message) } } }
        }
        if (!resumeUploads) return
        api.dao.pending(user).forEach {
            // Uploads being cancelled are removed; a failed removal is ignored and the entry is
            // skipped.
            if (it.state in listOf("cancelling", "cancel_failed")) {
                runCatching { removeFailedUpload(it.id) }
                return@forEach
            }
            // Only uploads whose file still exists and which the server is not already processing
            // or holding as ready are rescheduled.
            if (
                File(it.path).exists() &&
                it.state !in listOf("processing", "ready")
            ) UploadWorker.schedule(getApplication<Application>(), it.id)
        }
        recoverPreparation()
    }

    /** Loads the app configuration and publishes its local-billing flag if the load is still current. */
    private suspend fun loadConfig(epoch: Long, endpoint: String, generation: Long, user: String) {
        val config = api.json.decodeFromJsonElement<AppConfiguration>(api.raw("config"))
        // The check follows the suspending fetch, since state can change while it waits.
        if (!isCurrent(epoch, endpoint, generation, user)) return
        // A null localBilling counts as false, and local must also be set.
        state.value = state.value.copy(localBilling = config.local && config.localBilling == true)
    }

    private fun applyBoot(boot: Boot) {
        val old = state.value
        // Keeps the previous space if the new boot still lists it; otherwise falls back to the
        // first space the user owns. first throws if the user owns none.
        val selected = old.spaceId.takeIf { boot.spaces.any { s -> s.id == old.spaceId } }
            ?: boot.spaces.first { s -> s.ownerId == boot.user.id }.id
        val moved = old.spaceId != selected
        // A space the user doesn't own whose frame access changed invalidates the loaded library too.
        val removed = old.boot != null && boot.spaces.none { s -> s.id == selected && s.ownerId == boot.user.id } &&
            frameTriples(selected, old.boot) != frameTriples(selected, boot)
        val cleared = moved || removed
        if (cleared) browseRequest++
        pairing.value?.takeIf { progress -> progress.state == "bound" && boot.frames.none { frame -> frame.id == progress.id } }
            ?.let { updatePairing(null) }
        // A space change resets albums, entitlement and scope. Any clear, whether from a move or
        // from a frame-access change, also drops assets, resets the cursor and sets loadedPages
        // back to 1.
        state.value = old.copy(boot = boot, spaceId = selected, assets = if (cleared) emptyList() else old.assets, albums = if (moved) emptyList() else old.albums,
            entitlement = if (moved) null else old.entitlement, cursor = if (cleared) null else old.cursor,
            library = if (moved) LibraryScope.All else old.library,
            loadedPages = if (cleared) 1 else old.loadedPages,
            preparation = preparationFor(selected))
    }

    /**
     * The result is a set, so a reordered frame list compares equal and only a changed id, role or
     * viewAll counts as a change.
     */
    private fun frameTriples(id: String?, value: Boot?) = value?.frames.orEmpty().filter { it.spaceId == id }
        .map { Triple(it.id, it.role, it.viewAll) }.toSet()

    internal suspend fun refreshFrames() {
        val start = api.accountGeneration
        val boot = GeneratedClient(api).get_me()
        // Drop the result if the account changed while the request was in flight.
        if (api.accountGeneration == start && api.session?.user?.id == boot.user.id) applyBoot(boot)
    }

    internal suspend fun refreshAlbums() {
        val before = state.value
        val boot = before.boot ?: return
        val user = boot.user.id
        val space = before.spaceId
        val start = api.accountGeneration
        // Spaces the user doesn't own are skipped, and the albums already in state stay as they
        // are.
        if (boot.spaces.none { it.id == space && it.ownerId == user }) return
        val value: List<Album> = api.json.decodeFromJsonElement(api.raw("albums?spaceId=$space", retry = false))
        // Only apply when the selected space and account are still the ones requested.
        if (state.value.spaceId == space && api.accountGeneration == start) state.value = state.value.copy(albums = value)
    }

    internal suspend fun refreshEntitlement() {
        val before = state.value
        val boot = before.boot ?: return
        val user = boot.user.id
        val space = before.spaceId
        val start = api.accountGeneration
        if (boot.spaces.none { it.id == space && it.ownerId == user }) return
        val value: Entitlement = api.json.decodeFromJsonElement(api.raw("spaces/$space/entitlement", retry = false))
        if (state.value.spaceId == space && api.accountGeneration == start) state.value = state.value.copy(entitlement = value)
    }

    /**
     * Both requests run concurrently and this returns after both finish; if one throws, the other
     * is cancelled and the exception propagates.
     */
    internal suspend fun refreshMetadata(): Unit = coroutineScope { launch { refreshAlbums() }; launch { refreshEntitlement() } }

    suspend fun refresh(): Unit = coroutineScope {
        // The three lanes run concurrently within this scope.
        launch { refreshFrames() }
        launch { refreshLibrary() }
        launch { refreshMetadata() }
    }

    internal suspend fun refreshLibrary(headOnly: Boolean = false) {
        val snapshot = state.value
        if (snapshot.spaceId.isEmpty()) return

        // A newer library read supersedes this one.
        val request = ++browseRequest
        val generation = api.accountGeneration

        // The pages are accumulated and published only once the walk is complete.
        val accumulated = ArrayList<Asset>()
        var cursor: String? = null
        // Detects a cursor the server returns twice.
        val seen = LinkedHashSet<String>()
        // A full read refetches as many pages as were already loaded, with at least one. With
        // loadedPages 3 it fetches up to three pages and stops early when the cursor runs out.
        val pages = if (headOnly) 1 else snapshot.loadedPages.coerceAtLeast(1)
        var index = 0
        while (index < pages) {
            val page = page(snapshot, cursor)
            accumulated.addAll(page.items)
            cursor = page.nextCursor
            if (cursor == null) break
            if (!seen.add(cursor)) {
                throw IllegalStateException("Please refresh your memories and try again.")
            }
            index++
        }

        // Publish only if no newer read started and the account did not change meanwhile.
        if (browseRequest == request && api.accountGeneration == generation) {
            // A head-only refresh of a deeper library keeps the previously loaded tail and its cursor.
            val keepTail = headOnly && snapshot.loadedPages > 1 && cursor != null
            // distinctBy keeps the first copy of each id, so fresh head items win over older
            // copies in the tail.
            val out = if (keepTail) accumulated + snapshot.assets else accumulated
            state.value = state.value.copy(
                assets = out.distinctBy { it.id },
                cursor = if (keepTail) snapshot.cursor else cursor,
            )
        }
    }

    // Checks uploads still processing on the server and marks them ready or failed locally.
    // Stops as soon as the account generation changes, so a switched account is left alone.
    internal suspend fun syncUploads() {
        val user = state.value.boot?.user?.id ?: return
        // Captured once, so each later comparison with api.accountGeneration detects an account
        // switch during the sync.
        val generation = api.accountGeneration
        // Only rows with a server uploadId can be looked up; a processing row whose uploadId is
        // null is skipped.
        val awaiting = api.dao.pending(user).filter { it.state == "processing" && it.uploadId != null }
        if (awaiting.isEmpty()) return

        // One listing call, keyed by id, lets most pending rows be resolved by a map read.
        val uploads = api.json.decodeFromJsonElement<List<Upload>>(
            api.raw("uploads", expectedUserId = user, expectedGeneration = generation, retry = false)
        ).associateBy { it.id }

        val complete = mutableListOf<PendingUpload>()
        for (pending in awaiting) {
            // Uploads missing from the listing are fetched one by one; a 404 means the server lost them.
            val cloud = uploads[pending.uploadId] ?: try {
                api.json.decodeFromJsonElement<Upload>(api.raw("uploads/" + pending.uploadId))
            } catch (e: ApiException) {
                // Any other status aborts the whole sync; a 404 gives null, which matches no
                // branch below, so that row stays processing.
                if (e.status != 404) throw e
                null
            }
            if (api.accountGeneration != generation) return
            when (cloud?.state) {
                "ready" -> complete.add(pending)
                "failed" -> {
                    // Only overwrite the row if it has not changed locally in the meantime.
                    if (api.dao.upload(pending.id) == pending) {
                        api.dao.updateUpload(pending.copy(state = "failed", error = cloud.error))
                    }
                }
            }
        }

        // The library is refreshed once, and only when a finished upload belongs to the space
        // currently shown.
        if (complete.any { it.spaceId == state.value.spaceId }) {
            refreshLibrary(true)
        }

        for (pending in complete) {
            if (api.accountGeneration != generation) continue
            // Comparing whole rows skips any upload edited locally since it was read.
            if (api.dao.upload(pending.id) != pending) continue
            api.dao.updateUpload(pending.copy(state = "ready", progress = 100, error = null))
            // The staged copy is deleted on the IO dispatcher, once per upload, after its row is
            // marked ready.
            withContext(Dispatchers.IO) {
                deleteUpload(pending)
            }
        }
    }

    /**
     * Asks the server to retry the upload, then marks the local row as processing. The equality
     * test compares the whole row, so any field changed since the caller read item skips the local
     * write.
     */
    internal suspend fun retryCloudUpload(item: PendingUpload) {
        val uploadId = item.uploadId ?: return
        api.raw("uploads/$uploadId/retry", "POST")
        // Only mark it processing if the stored row has not changed meanwhile.
        if (api.dao.upload(item.id) == item) {
            api.dao.updateUpload(item.copy(state = "processing"))
        }
    }

    internal suspend fun claimFrame(code: String, name: String) {
        // Whitespace is removed from the code anywhere, so "AB 12" is sent as "AB12". The name is
        // trimmed both in the request and in the stored progress.
        val result = api.raw(
            "frames/claim",
            "POST",
            objectOf(
                "code" to j(code.filterNot { it.isWhitespace() }),
                "name" to j(name.trim()),
            ),
        ).jsonObject
        // getValue throws when the response has no frameId, leaving the pairing unchanged.
        updatePairing(PairingProgress(result.getValue("frameId").jsonPrimitive.content, name.trim()))
    }

    internal fun dismissPairing() {
        updatePairing(null)
    }

    /**
     * A progress already bound skips the claim request and only reloads download status. Otherwise
     * a status other than bound or ended changes nothing, ended is recorded, and the first bound
     * refreshes frames before it is recorded.
     */
    internal suspend fun checkPairing(progress: PairingProgress) {
        val user = api.session?.user?.id ?: return
        // Captured before any request so that answers arriving after the account changed can be
        // detected.
        val generation = api.accountGeneration
        if (progress.state == "ended") return
        val status = if (progress.state == "bound") {
            "bound"
        } else {
            api.json.decodeFromJsonElement<PhonePairingStatus>(
                api.raw(
                    "frames/${progress.id}/claim",
                    expectedUserId = user,
                    expectedGeneration = generation,
                )
            ).status
        }
        // Ignore the answer if another pairing took over or the account changed.
        if (pairing.value?.id != progress.id || api.accountGeneration != generation) return
        if (status != "bound") {
            if (status == "ended") updatePairing(progress.copy(state = status))
            return
        }
        if (progress.state != "bound") {
            refreshFrames()
            // refreshFrames suspends, so the pairing id and account are checked again before
            // writing.
            if (pairing.value?.id != progress.id || api.accountGeneration != generation) return
            updatePairing(progress.copy(state = status))
        }
        val downloads = api.json.decodeFromJsonElement<FrameStatus>(
            api.raw(
                "frames/${progress.id}/status",
                expectedUserId = user,
                expectedGeneration = generation,
            )
        )
        if (pairing.value?.id == progress.id) {
            // Writes the flow directly, storing the state and the download status together.
            pairing.value = progress.copy(state = status, downloads = downloads)
        }
    }

    /**
     * Maps each library scope to its endpoint path; only All and Trash include spaceId.
     */
    private fun libraryPath(value: PhoneState): String = when (val scope = value.library) {
        LibraryScope.All -> "assets?spaceId=${value.spaceId}"
        LibraryScope.Trash -> "assets?spaceId=${value.spaceId}&trash=true"
        LibraryScope.Submissions -> "assets/submissions/page"
        is LibraryScope.InAlbum -> "albums/${scope.id}/assets"
    }

    /**
     * Fetches one page of the current library, where a null cursor asks for the first page. Album
     * results always carry a null next cursor, so an album loads as a single page.
     */
    private suspend fun page(state: PhoneState, cursor: String?): AssetPage =
        when (val scope = state.library) {
            LibraryScope.All ->
                GeneratedClient(api).get_assets(state.spaceId, cursor = cursor)
            LibraryScope.Trash ->
                GeneratedClient(api).get_assets(state.spaceId, trash = "true", cursor = cursor)
            LibraryScope.Submissions ->
                GeneratedClient(api).get_assets_submissions_page(cursor)
            // Album contents come back as a plain list with no cursor.
            is LibraryScope.InAlbum -> AssetPage(
                api.json.decodeFromJsonElement<List<Asset>>(
                    api.raw("albums/${scope.id}/assets", retry = false)
                ),
                null,
            )
        }

    suspend fun deleteAccount(confirmation: String) {
        // A second call made while a deletion is still running returns without sending another
        // request.
        if (state.value.deletingAccount) return
        val account = api.session?.user?.id ?: error("Please sign in again.")
        val generation = api.accountGeneration
        state.value = state.value.copy(deletingAccount = true)
        try {
            api.deleteAccount(confirmation)
            // State is reset only if the API dropped the session. Otherwise the current state is
            // kept.
            if (api.session == null) state.value = PhoneState()
        } catch (error: CancellationException) {
            // Cancellation is rethrown as it is, so it never shows up as an error message.
            throw error
        } catch (error: Exception) {
            if (isCurrentAccount(generation, account)) state.value = state.value.copy(
                error = error.message ?: "Account deletion failed. Try again.",
            )
            throw error
        } finally {
            // The busy flag is cleared only for the same account. A session switch in the meantime
            // means this state belongs to someone else.
            if (isCurrentAccount(generation, account)) state.value = state.value.copy(deletingAccount = false)
        }
    }

    /**
     * True only if both the generation and the signed-in user id are the same as when they were
     * captured.
     */
    private fun isCurrentAccount(generation: Long, account: String) =
        api.accountGeneration == generation && api.session?.user?.id == account

    /**
     * Selecting a space first resets the browsing state. It then fills the library from cached
     * JSON before library and metadata reload in parallel for the newly selected space.
     */
    fun selectSpace(id: String) {
        leaveContext(false)
        browseRequest += 1
        state.value = state.value.copy(
            spaceId = id,
            assets = emptyList(),
            albums = emptyList(),
            entitlement = null,
            cursor = null,
            library = LibraryScope.All,
            loadedPages = 1,
            preparation = preparationFor(id),
        )
        action {
            primeLibrary()
            coroutineScope {
                launch { refreshLibrary() }
                launch { refreshMetadata() }
            }
        }
    }

    private suspend fun primeLibrary() {
        val current = state.value
        val userId = current.boot?.user?.id ?: return
        val generation = api.accountGeneration
        val request = browseRequest

        val path = libraryPath(current)
        // Album scope caches a bare asset list, which is wrapped as a page with no cursor. Entries
        // that fail to decode become null.
        val cachedPage = if (current.library is LibraryScope.InAlbum) {
            cached<List<Asset>>(userId, path)?.let { AssetPage(it, null) }
        } else {
            cached<AssetPage>(userId, path)
        }
        val cachedAlbums = cached<List<Album>>(userId, "albums?spaceId=${current.spaceId}")
        // Drop the cached results if another space was selected or the account changed meanwhile.
        if (browseRequest != request || api.accountGeneration != generation) return

        val live = state.value
        // Missing cached lists keep the current ones, but the cursor becomes null when there is no
        // cached page.
        state.value = live.copy(
            assets = cachedPage?.items ?: live.assets,
            albums = cachedAlbums ?: live.albums,
            cursor = cachedPage?.nextCursor,
        )
    }

    suspend fun showLibrary(scope: LibraryScope) {
        // A new scope clears assets and cursor and resets loadedPages to 1 before priming; the
        // same scope only refreshes.
        if (state.value.library != scope) {
            browseRequest += 1
            state.value = state.value.copy(assets = emptyList(), cursor = null, loadedPages = 1, library = scope)
            primeLibrary()
        }
        refreshLibrary()
    }

    /** Switches the library to another scope from a non-suspending caller. */
    internal fun setLibrary(scope: LibraryScope) {
        action { showLibrary(scope) }
    }

    fun more() = action {
        val loaded = state.value
        // A null cursor means there is no next page to fetch, so nothing is requested.
        val cursor = loaded.cursor ?: return@action
        val accountGeneration = api.accountGeneration
        val userId = api.session?.user?.id
        browseRequest += 1
        val request = browseRequest
        val page = page(loaded, cursor)
        // Drop the page if the browse context or account changed while it was loading.
        if (
            browseRequest == request
            && api.accountGeneration == accountGeneration
            && state.value.loadedPages == loaded.loadedPages
            && state.value.cursor == cursor
            && state.value.spaceId == loaded.spaceId
            && state.value.library == loaded.library
        ) {
            if (api.session?.user?.id == userId) {
                // distinctBy keeps the first copy of each id, so existing [a, b] plus page [b, c]
                // becomes [a, b, c].
                state.value = state.value.copy(
                    assets = (state.value.assets + page.items).distinctBy { it.id },
                    cursor = page.nextCursor,
                    loadedPages = loaded.loadedPages + 1,
                )
            }
        }
    }

    fun verify(email: String, code: String) {
        // The context is left first, so the epoch, generation and endpoint captured next reflect
        // the state after leaving.
        leaveContext(accountChange = true, clearPreparation = false)
        val epoch = actionEpoch
        val generation = api.accountGeneration
        val endpoint = api.baseUrl
        action {
            val session = api.json.decodeFromJsonElement<Session>(
                api.raw("auth/verify", "POST", objectOf("email" to j(email), "code" to j(code)), false)
            )
            // Ignore the result if another action or endpoint change happened meanwhile.
            if (actionEpoch != epoch || api.baseUrl != endpoint) return@action
            // The generation captured before the request is passed on, so the session is replaced
            // against the account state this sign-in started from.
            api.replaceSession(session, generation)
            load()
        }
    }

    fun logout() {
        leaveContext(accountChange = true)
        browseRequest += 1
        val epoch = actionEpoch
        // State is cleared at once so the UI signs out without waiting for the server; it is
        // cleared again afterwards only if nothing newer ran and no session appeared.
        state.value = PhoneState()
        action {
            api.logout()
            if (actionEpoch == epoch && api.session == null) {
                state.value = PhoneState()
            }
        }
    }

    /** Finishes OAuth or stages an invitation from an incoming link. */
    fun handleIncoming(incoming: Uri?, activity: MainActivity) {
        if (incoming == null) return
        if (incoming.host == "auth") {
            action {
                // The model reloads only when OAuth reports success.
                if (OAuth(activity, api).finish(incoming)) load()
            }
        } else {
            receiveInvitation(incoming)
        }
    }

    fun receiveInvitation(uri: Uri) {
        // A URI without an invitation code is ignored.
        val code = invitationCode(uri.toString()) ?: return
        state.value = state.value.copy(pendingInvitation = code)
    }

    fun dismissInvitation() {
        state.value = state.value.copy(pendingInvitation = null)
    }

    internal suspend fun previewInvitation(value: String): InvitationPreview {
        val token = invitationCode(value) ?: error("Paste a family invitation link or code.")
        return GeneratedClient(api).post_invitations_preview(AcceptRequest(token))
    }

    /**
     * The join dialog's accept step: the reviewed invitation's code, which the screen then joins
     * with joinFamily.
     */
    suspend fun acceptInvitation(value: String): String =
        invitationCode(value) ?: error("Paste a family invitation link or code.")

    /**
     * Joins with the code and gives the status the screen reports: "joined", or null after an error,
     * which is shown and leaves the dialog open.
     */
    suspend fun joinFamily(code: String, frameId: String?): String? = try {
        joinFamily(code)
        "joined"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        state.value = state.value.copy(error = error.message ?: "Could not join this family. Try again.")
        null
    }

    suspend fun joinFamily(value: String): String {
        val token = invitationCode(value) ?: error("Paste a family invitation link or code.")
        // Accepting needs a signed-in user; the request is tied to that user id and the current
        // account generation.
        val user = api.session?.user?.id ?: error("Sign in to join this family.")
        val result = api.raw(
            "invitations/accept",
            "POST",
            objectOf("token" to j(token)),
            expectedUserId = user,
            expectedGeneration = api.accountGeneration,
        ).jsonObject
        val frameId = result.getValue("frameId").jsonPrimitive.content
        // Frames are reloaded so the newly joined frame can be found; if boot is still null,
        // checkNotNull throws.
        refreshFrames()
        val boot = checkNotNull(state.value.boot)
        val space = boot.frames.firstOrNull { it.id == frameId }?.spaceId
            ?: error("The invitation was accepted, but the family could not be loaded. Reconnect and try again.")
        if (space != state.value.spaceId) {
            selectSpace(space)
        }
        // The pending invitation is cleared only when it is the one just accepted.
        if (state.value.pendingInvitation == token) {
            dismissInvitation()
        }
        return boot.spaces.firstOrNull { it.id == space }?.name ?: "your family"
    }

    /**
     * Removes failed uploads. Removal marks the upload row "cancelling", cancels its local work,
     * then asks the server to delete or cancel it. Afterwards it either deletes the phone file and
     * row or records why removal stopped. The signed-in user is re-checked after the network call
     * so that a user switch leaves rows untouched.
     */
    suspend fun removeFailedUpload(id: String) {
        val userId = api.session?.user?.id ?: return
        val dao = api.dao
        val upload = dao.upload(id) ?: return
        // Only the owner's uploads in a failed or cancel state pass; otherwise require throws
        // IllegalArgumentException with this message.
        require(upload.userId == userId && upload.state in listOf("failed", "cancelling", "cancel_failed")) { "This upload cannot be removed yet." }
        dao.updateUpload(upload.copy(state = "cancelling", error = null))
        // Blocks on the IO dispatcher until WorkManager reports the unique-work cancel as done,
        // before the server is contacted.
        withContext(Dispatchers.IO) { WorkManager.getInstance(getApplication()).cancelUniqueWork("upload-$id").result.get() }
        val response = try {
            // An upload with a server id is deleted directly; one without is cancelled by sending
            // its local id as the idempotency key.
            if (upload.uploadId != null) {
                api.raw("uploads/${upload.uploadId}", "DELETE").jsonObject
            } else {
                api.json.decodeFromJsonElement<JsonObject>(
                    api.raw("uploads/cancel-request", "POST", objectOf("idempotencyKey" to j(upload.id)))
                )
            }
        } catch (error: Exception) {
            // If another user signed in meanwhile, the row is left as is and the error still
            // propagates.
            if (api.session?.user?.id != userId) throw error
            dao.updateUpload(
                upload.copy(
                    state = "cancel_failed",
                    error = "Removal paused. Try removing this upload again."
                )
            )
            throw error
        }
        // The signed-in user may have changed while the request was running.
        if (api.session?.user?.id != userId) return
        // A true "cancelled" means the cloud copy is gone, so the phone file is deleted and the
        // row removed; a throwing delete keeps the row as cancel_failed for another try.
        if (response["cancelled"]?.jsonPrimitive?.boolean == true) {
            try {
                withContext(Dispatchers.IO) { deleteUpload(upload) }
            } catch (error: Exception) {
                dao.updateUpload(
                    upload.copy(
                        state = "cancel_failed",
                        error = "The cloud upload was cancelled. Try removing the phone copy again."
                    )
                )
                throw error
            }
            dao.removeUpload(id)
            return
        }
        // Otherwise the upload finished first, so the row becomes ready at 100 with the server's
        // id or the stored one, and the caller gets an IllegalStateException.
        val completedUploadId = response["uploadId"]?.jsonPrimitive?.contentOrNull ?: upload.uploadId
        dao.updateUpload(upload.copy(uploadId = completedUploadId, state = "ready", progress = 100, error = null))
        File(upload.path).delete()
        error("This upload has already completed. Manage its original in Albums.")
    }

    /** Forgets an upload receipt from a non-suspending caller. */
    fun removeUpload(id: String) {
        action { removeFailedUpload(id) }
    }

    /**
     * Rebuilds the cache from stored reports, keeping only matching, non-pending ones with
     * failures, then republishes the current space's preparation.
     */
    private fun restorePreparationReports() {
        // A running preparation shows its own progress until it ends.
        if (preparationToken != null) return
        preparationReports.clear()
        originalPreparations.all().forEach { report ->
            if (!originalPreparations.matches(report) || report.pending || report.report.failures.isEmpty()) return@forEach
            preparationReports[PreparationContext(report.user, report.generation, report.space)] = report.report
        }
        state.value = state.value.copy(preparation = preparationFor(state.value.spaceId))
    }

    // Resumes the first pending batch that belongs to the current context, unless one is already running.
    private fun recoverPreparation() {
        if (preparationToken != null) return
        val batch = originalPreparations.all().firstOrNull { originalPreparations.matches(it) && it.pending }
        if (batch != null) {
            prepareOriginals(batch)
        }
    }

    private fun prepareOriginals(batch: OriginalBatch) {
        val token = batch.id
        // The token is set before the work starts, so a run that ends after a newer one has begun
        // skips the cleanup in its finally block.
        preparationToken = token
        state.value = state.value.copy(preparing = true)
        preparationJob = action(false) {
            try {
                val result = originalPreparations.perform(batch) { progress ->
                    if (preparationToken == token) state.value = state.value.copy(preparation = progress)
                }
                // Reports are restored only when matches accepts the finished result.
                if (originalPreparations.matches(result)) {
                    preparationToken = null
                    restorePreparationReports()
                }
            } finally {
                // Only the most recently started preparation may clear the flag.
                if (preparationToken == token) {
                    preparationToken = null
                    state.value = state.value.copy(preparing = false, preparation = null)
                } else if (preparationToken == null) state.value = state.value.copy(preparing = false)
            }
        }
    }

    fun stage(uris: List<Uri>, frames: List<String>, albumId: String?): Boolean {
        if (uris.isEmpty()) return false
        // While a batch runs, new picks are refused with an error message and are not queued.
        if (state.value.preparing) {
            state.value = state.value.copy(
                error = "Originals are still being prepared. Wait for them to finish, then choose your files again."
            )
            return false
        }
        // Without a session this returns false and sets no error.
        if (api.session == null) return false
        return try {
            // The space's previous batch is dismissed before the new one is created.
            originalPreparations.dismiss(state.value.spaceId)
            val batch = originalPreparations.create(uris, state.value.spaceId, frames, albumId)
            // The key comes from the new batch's own fields, so any old report for that context is
            // dropped.
            preparationReports.remove(PreparationContext(batch.user, batch.generation, batch.space))
            state.value = state.value.copy(preparation = null)
            prepareOriginals(batch)
            true
        } catch (e: Exception) {
            state.value = state.value.copy(
                error = e.message ?: "Could not save your selected originals. Free storage and try again."
            )
            false
        }
    }

    /**
     * Stages files the picker returned, after checking that the destination still matches the
     * signed-in account, server, family and its frames. Gives a message to show, or null once the
     * files are staged.
     */
    fun importPicked(files: List<Uri>, destination: PickerDestination, space: String): String? {
        val identity = api.session?.user?.id
        // A destination naming any frame outside the current space fails containsAll below, while
        // an empty frame list always passes.
        val currentFrameIds = state.value.boot?.frames.orEmpty()
            .filter { it.spaceId == state.value.spaceId }
            .map { it.id }
        // The destination is only used if it still matches the signed-in account, server and family.
        val authorized = destination.user == identity && destination.generation == api.accountGeneration &&
            destination.endpoint == api.baseUrl && destination.space == space && space == state.value.spaceId &&
            currentFrameIds.containsAll(destination.frames)
        if (!authorized) return "Your family or sign-in changed. Select the upload destination and try again."
        if (!stage(files, destination.frames, destination.album)) return state.value.error ?: "Could not save your selected originals. Free storage and try again."
        return null
    }

    fun dismissPreparation() {
        originalPreparations.dismiss(state.value.spaceId)
        val id = api.session?.user?.id
        // With no signed-in user the cache is left alone, but the visible report is still cleared.
        if (id != null) {
            preparationReports.remove(PreparationContext(id, api.accountGeneration, state.value.spaceId))
        }
        state.value = state.value.copy(preparation = null)
    }

    /**
     * Stops the running import while it is still copying; the partial copies are deleted and no
     * upload receipt is created. Once receipts are being created, cancelling is refused.
     */
    fun cancelPreparation() {
        if (state.value.preparation?.cancellable != true) return
        preparationJob?.cancel()
        preparationToken = null
        dismissPreparation()
        state.value = state.value.copy(preparing = false)
    }

    /** Tab data refresh every 30 seconds while the activity is started and the model is idle. */
    suspend fun screenChanged(activity: MainActivity, tab: Int, albumsOnly: Boolean) {
        val loginIdentity = api.session?.user?.id ?: return
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                try {
                    // A busy model skips the cycle but still waits.
                    if (!state.value.busy) {
                        val currentState = state.value
                        if (tab != 0) {
                            // Frames are refreshed on every tab unless the current space is owned by the user.
                            val notOwned = currentState.boot?.spaces?.none {
                                it.id == currentState.spaceId && it.ownerId == loginIdentity
                            }
                            // notOwned is null when boot or spaces is missing, so then nothing is
                            // refreshed here.
                            if (notOwned == true) refreshFrames()
                        }
                        // Tab 0 refreshes frames here, so the check above excludes it; tab values
                        // beyond 2 refresh nothing.
                        when (tab) {
                            0 -> refreshFrames()
                            1 -> if (albumsOnly) refreshAlbums() else refreshLibrary(true)
                            2 -> refreshEntitlement()
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being swallowed as an ordinary
                    // failure.
                    throw cancelled
                } catch (_: Exception) {
                    // A failed refresh is retried on the next cycle.
                }
                delay(30_000)
            }
        }
    }

    /** Polls cloud upload progress while uploads are processing and the activity is started. */
    suspend fun refreshProcessing(activity: MainActivity, processing: Boolean) {
        observeCloudSyncWhileStarted(processing, api.session?.user?.id, activity, this)
    }

    /**
     * Follows one pairing only while the activity is STARTED. The pairing id is captured at call
     * time, so a later id change ends polling instead of following the new pairing.
     */
    suspend fun followPairing(activity: MainActivity, progress: PairingProgress) {
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollPairingWhileActive(this@PhoneModel, progress.id)
        }
    }

    /**
     * Pair now: scans the code the frame shows and claims it under a default name. The scanner
     * reports back later, so this returns a message only when it cannot start at all.
     */
    fun startPairing(activity: MainActivity): String? = try {
        GmsBarcodeScanning.getClient(activity).startScan()
            .addOnSuccessListener { barcode ->
                // Accept either a bare 8-digit code or a link carrying it as ?code=
                val raw = barcode.rawValue.orEmpty()
                val code = if (raw.matches(Regex("[0-9]{8}"))) raw else runCatching { Uri.parse(raw).getQueryParameter("code") }.getOrNull()
                if (code != null && code.matches(Regex("[0-9]{8}"))) action { claimFrame(code, "Family frame") }
                else state.value = state.value.copy(error = "This QR code isn't a frame pairing code. You can enter the code from the frame.")
            }
            .addOnFailureListener { state.value = state.value.copy(error = "Use the pairing code if scanning is unavailable.") }
        null
    } catch (error: Exception) {
        "Use the pairing code if scanning is unavailable."
    }

    /**
     * The code argument pre-fills the pairing code field, empty by default. On submit the values are
     * looked up by the field keys "code" and "name".
     */
    fun pairingCodePrompt(code: String = ""): Prompt = Prompt(
        "Connect a frame",
        listOf(
            Field("code", "Eight-digit pairing code", code, numeric = true),
            Field("name", "Frame name", "Family frame")
        ),
        confirmLabel = "Connect",
        action = { values -> ManualPairing(this)(values) },
    )

    /**
     * Runs a confirmed prompt. A prompt that asks for a confirmation word runs only when the typed
     * "confirm" value matches it exactly, and one tied to the space is dropped if the space changed
     * since it was shown.
     */
    internal fun submitPrompt(prompt: Prompt, values: Map<String, String>, shown: PhoneState) {
        if (prompt.cancelOnSpaceChange && shown.spaceId != state.value.spaceId) return
        prompt.requiredConfirmation?.let { word ->
            if (values["confirm"]?.trim() != word) {
                state.value = state.value.copy(error = "Type $word to confirm.")
                return
            }
        }
        action(prompt.cancelOnSpaceChange) { prompt.action(values) }
    }

    /** The memory with its full details, or null when it can't be loaded for this account. */
    suspend fun assetDetails(id: String): Asset? {
        val generation = api.accountGeneration
        val user = api.session?.user?.id ?: return null
        return runCatching { api.json.decodeFromJsonElement<Asset>(api.raw("assets/$id", expectedUserId = user, expectedGeneration = generation)) }.getOrNull()
    }

    /** What waits to be shown on the frame, newest first; empty when it can't be loaded. */
    suspend fun frameQueue(frame: Frame): List<Asset> = frameAssets("frames/${frame.id}/queue")

    /** What the frame has shown recently; empty when it can't be loaded. */
    suspend fun frameHistory(frame: Frame): List<Asset> = frameAssets("frames/${frame.id}/history")

    private suspend fun frameAssets(path: String): List<Asset> = try {
        api.json.decodeFromJsonElement(api.raw(path))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        state.value = state.value.copy(error = error.message)
        emptyList()
    }

    /** The signed-in user's id. */
    val userId: String? get() = api.session?.user?.id

    /** Every frame the account can see, in all its spaces. */
    val frames: List<Frame> get() = state.value.boot?.frames.orEmpty()

    /** The frame's members, as its owner manages them. */
    suspend fun listAccess(frame: Frame): List<Member> =
        api.json.decodeFromJsonElement(api.raw("frames/${frame.id}/members"))

    suspend fun removeMember(frameId: String, userId: String) {
        api.raw("frames/$frameId/members/$userId", "PATCH", objectOf("remove" to j(true)))
    }

    /** The memories on the frame. */
    suspend fun frameContent(frame: Frame): List<Asset> =
        api.json.decodeFromJsonElement(api.raw("frames/${frame.id}/content"))

    /** Takes a memory off the frame. */
    suspend fun removeAsset(asset: Asset, frame: Frame) {
        api.raw("assets/${asset.id}/frames", "DELETE", objectOf("frameId" to j(frame.id)))
    }

    /** Releases the frame from the family; its page closes as the frame leaves the list. */
    suspend fun unbindFrame(frame: Frame) {
        api.raw("frames/${frame.id}", "DELETE")
        refreshFrames()
    }

    /** Chooses which of the space's frames sync, within the plan's frame limit. */
    suspend fun setActiveFrames(spaceId: String, frameIds: List<String>) {
        api.raw("spaces/$spaceId/active-frames", "PUT", objectOf("frameIds" to JsonArray(frameIds.map { j(it) })))
        refreshFrames()
    }

    /**
     * Saves a frame's name and playback settings against the revision the editor started from.
     * Gives the error to show, or null once saved.
     */
    suspend fun saveSettings(frameId: String, name: String, settings: FrameSettings, baseRevision: Long, requestId: String): String? = try {
        api.raw("frames/$frameId", "PATCH", objectOf(
            "name" to j(name.trim()),
            "settings" to api.json.encodeToJsonElement(settings),
            "baseRevision" to j(baseRevision),
            "requestId" to j(requestId)))
        refreshFrames()
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error.message ?: "Could not save these frame settings. Try again."
    }
}
