/*
 * Holds the phone screen's state for a signed-in user in a StateFlow and runs its background work
 * through action(). action() tags each job with the current epoch and account generation.
 * leaveContext() advances the epoch and cancels jobs, so older work can be told apart from current
 * work. At startup it restores the session and loads, polls saved preparations every 2.5 seconds,
 * and mirrors the upload queue into pending. Cover choices live in private shared preferences and
 * are echoed in coverChoices.
 */
package com.jallador.phone

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallador.core.Api
import com.jallador.core.j
import com.jallador.core.objectOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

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
            // Pending is forced empty while no user is signed in, and the distinct user stream
            // keeps unrelated state changes from recombining.
            combine(queue, state.map { it.user }.distinctUntilChanged()) { uploads, user -> if (user == null) emptyList() else uploads }
                .distinctUntilChanged()
                .collect { pending -> state.value = state.value.copy(pending = pending) }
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

    private var browseRequest = 0
    private var preparationToken: String? = null
    private var actionEpoch = 0L

    /**
     * Example: an action created at epoch 3 is stale once leaveContext raises the epoch to 4. The
     * generation check is skipped for actions started before boot was set.
     */
    private fun isCurrent(action: Action): Boolean =
        action.epoch == actionEpoch && (action.acceptsSignIn || action.generation == api.accountGeneration)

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
        state.value = state.value.copy(error = null, saving = false, preparation = if (accountChange) null else state.value.preparation)
    }

    fun action(cancelOnSpaceChange: Boolean = true, work: suspend () -> Unit) {
        val action = Action(actionEpoch, api.accountGeneration, state.value.boot == null, cancelOnSpaceChange)
        lateinit var job: Job
        // Starting lazily lets the job be stored and registered before work runs. viewModelScope
        // could otherwise run a quick body to its finally before registration.
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // Cancellation is swallowed quietly, and other exceptions still propagate to the
            // scope.
            try { work() } catch (e: CancellationException) {} finally {
                withContext(NonCancellable) {
                    actions.remove(action)
                    // Saving turns off only when the last running action finishes.
                    if (actions.isEmpty()) state.value = state.value.copy(saving = false)
                }
            }
        }
        action.job = job
        actions += action
        state.value = state.value.copy(error = null, saving = true)
        job.start()
    }

    /**
     * Cache entries are keyed as user:path, and a missing entry or one that fails to decode yields
     * null.
     */
    private suspend inline fun <reified T: Any> cached(user: String, path: String): T? = api.dao.cache("$user:$path")?.let { response -> runCatching { api.json.decodeFromString<T>(response.json) }.getOrNull() }

}
