/*
 * Drives the phone screen's state by loading account data into the state flow, first from local
 * caches and then from the server, and optionally resuming pending uploads. load snapshots the
 * endpoint, account generation, action epoch and user at its start, and current() drops any result
 * once one of these has changed. The cache path runs only while no boot data is shown, and the
 * server path then fetches frames, store data and media in parallel before upload recovery.
 */
package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.Boot
import com.jallador.core.GeneratedClient
import com.jallador.core.UploadWorker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PhoneModel(
    application: Application,
    private val api: Api,
    private val originalPreparations: OriginalPreparations,
) : AndroidViewModel(application) {
    /**
     * Single source of UI state; every update goes through state.update so the parallel fetches in
     * load do not overwrite each other's fields.
     */
    val state = MutableStateFlow(PhoneState())
    private val pairing = MutableStateFlow<PairingProgress?>(null)
    /**
     * Compared by current(); any change makes an in-flight load discard its remaining results.
     */
    private var actionEpoch = 0L

    /**
     * Shows the cached boot data, syncs with the server and, if asked, resumes pending uploads.
     */
    suspend fun load(resumeUploads: Boolean) {
        val loadGeneration = api.accountGeneration
        val loadEpoch = actionEpoch
        val endpoint = api.baseUrl
        // Without a signed-in user, load returns before touching state.
        val user = api.session?.user?.id ?: return

        // Whether this load still belongs to the same action, server, account and user.
        fun current(): Boolean =
            actionEpoch == loadEpoch &&
                api.baseUrl == endpoint &&
                api.accountGeneration == loadGeneration &&
                api.session?.user?.id == user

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
            api.dao
                .cache("$user:me")
                ?.let { runCatching { api.json.decodeFromString<Boot>(it.json) }.getOrNull() }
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
        // coroutineScope waits for all three fetches before uploads resume; each catches its own
        // failure, so one error does not cancel the others.
        coroutineScope {
            launch {
                runCatching {
                    val items = frames().data
                    if (current()) {
                        // Server frames come first, then kept frames whose id the server lacks:
                        // server [A,B] and existing [B,C] give [A,B,C].
                        state.update { it.copy(frames = items + it.frames.filter { f -> items.none { a -> a.id == f.id } }) }
                    }
                }.onFailure { error ->
                    if (current()) {
                        state.update { it.copy(message = friendly(error)) }
                    }
                }
            }
            launch {
                runCatching {
                    val plans = vipPlans().data
                    val pack = creditPacks().data
                    val wallet = wallet()
                    state.update { it.copy(vipPlans = plans, packs = pack, wallet = wallet) }
                }.onFailure { error ->
                    state.update { it.copy(message = friendly(error)) }
                }
            }
            launch {
                runCatching {
                    val media = media()
                    val cloud = withContext(Dispatchers.Default) {
                        media.map { it.toCloud(api, true) }
                    }
                    val cached = cachedLocalMedia(api, state.value.boot?.robot?.code)
                    // Cloud and cached media are applied only when the cached list was built for
                    // the robot of the current boot.
                    if (state.value.boot?.robot?.code == cached.robotCode) {
                        state.update {
                            // Local items without a cloudId are kept, and the cached items replace
                            // the rest.
                            it.copy(cloud = cloud, media = it.media.filter { item -> item.cloudId == null } + cached.items)
                        }
                    }
                }.onFailure { error ->
                    state.update { it.copy(message = friendly(error)) }
                }
            }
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

}
