/*
 * Holds the phone screen's state for the selected space and keeps it consistent while account and
 * space data change underneath it. refreshFrames fetches the boot payload, and applyBoot chooses
 * the selected space and resets whatever library data no longer matches it. refreshAlbums and
 * refreshEntitlement load per-space data only for spaces the user owns. They drop their result if
 * the account generation or the selected space changed while the request was in flight. ReuseCache
 * is a single process-wide map shared by every model.
 */
package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Album
import com.jallador.core.Api
import com.jallador.core.Boot
import com.jallador.core.Entitlement
import com.jallador.core.GeneratedClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement

internal object ReuseCache {
    /**
     * The third constructor argument turns on access order, so every lookup moves its entry to the
     * end and the first key is always the least recently used.
     */
    private val entries = LinkedHashMap<String, SourcePair>(8, 0.75f, true)
    private const val CAP = 8

    /**
     * Returns null for an unknown origin; otherwise the stored pair decides the result from the
     * given bytes.
     */
    fun lookup(origin: String, bytes: ByteArray): String? = entries[origin]?.named(bytes)
    fun seed(origin: String, bytes: ByteArray, documentUri: String) { store(origin, SourcePair(bytes, documentUri)) }

    fun store(origin: String, pair: SourcePair) {
        entries[origin] = pair
        // Storing a ninth distinct origin evicts the entry read or written longest ago.
        while (entries.size > CAP) entries.remove(entries.keys.first())
    }
}

class PhoneModel(application: Application) : AndroidViewModel(application) {
    val configurationEndpoint = BuildConfig.SERVER_ENDPOINT
    private val api = AppGraph.previewForTests ?: Api(application)
    private var closed = false
    /**
     * The initial selection comes from the persisted space store and is checked against the boot
     * payload in applyBoot.
     */
    private val state = MutableStateFlow(PhoneState(spaceId = SelectedSpaceStore(application).value))
    val stateFlow: StateFlow<PhoneState> = state

    private fun replaceState(transform: PhoneState.() -> PhoneState) {
        state.update { it.transform() }
    }

    private val actionState = MutableStateFlow(ActionState())

    val actionStateFlow: StateFlow<ActionState> = actionState

    private fun replaceActionState(transform: ActionState.() -> ActionState) {
        actionState.update { it.transform() }
    }

    private val device = DeviceStore(application)
    private val keychain = Keychain(application)
    val reuseCache = ReuseCache
    private val errors = ApiErrorTranslator(NetworkUploadSource(application), PhotoUploadSource(application))
    private var restored: Job? = null
    private var startupReady = false
    private val pairing = MutableStateFlow<PairingProgress?>(null)
    val pairingProgress = pairing.asStateFlow()
    internal var actionEpoch = 0L
    /**
     * This delegates to api.pollCount, so reads and writes go straight to the Api instance.
     */
    private var pairingPolls: Int by api::pollCount
    private var browseRequest = 0
    /**
     * True only when all four still match the values captured when an action began. A bumped
     * epoch, an endpoint switch, an account change or a different user marks that action's results
     * as stale.
     */
    internal fun isCurrent(epoch: Long, endpoint: String, generation: Long, user: String) =
        actionEpoch == epoch && api.baseUrl == endpoint && api.accountGeneration == generation && api.session?.user?.id == user

    private fun applyBoot(boot: Boot) {
        val old = state.value
        // Keeps the previous space if the new boot still lists it; otherwise falls back to the
        // first space the user owns. first throws if the user owns none.
        val selected = old.spaceId.takeIf { old.spaceId != null && boot.spaces.any { s -> s.id == old.spaceId } }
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
        val user = boot.user?.id ?: return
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
        val user = boot.user?.id ?: return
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
    private suspend fun refreshMetadata(): Unit = coroutineScope { launch { refreshAlbums() }; launch { refreshEntitlement() } }

}
