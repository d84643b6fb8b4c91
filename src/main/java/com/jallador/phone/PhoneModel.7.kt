/*
 * Keeps the phone screen's state in a shared flow and updates it from API calls. Account deletion
 * sets a busy flag and reports a failure only while the same account is still signed in. Selecting
 * a space first resets the browsing state. It then fills the library from cached JSON before
 * launching live loading. A request counter and the API's account generation let late cached
 * results be dropped.
 */
package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Album
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.AssetPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhoneModel(
    application: Application,
    private val api: Api,
    private val state: MutableStateFlow<PhoneState>,
) : AndroidViewModel(application) {
    /**
     * Incremented on every space selection. primeLibrary captures it so it can tell that a newer
     * selection happened while it was reading the cache.
     */
    private var browseRequest = 0

    suspend fun deleteAccount(confirmation: String?) {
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

    fun selectSpace(id: String) {
        leaveContext(false)
        browseRequest += 1
        state.value = state.value.copy(
            spaceId = id,
            assets = emptyList(),
            albums = emptyList(),
            person = null,
            cursor = null,
            library = LibraryScope.All,
            leaveNonce = 1,
            preparation = preparationFor(id),
        )
        action {
            primeLibrary()
            coroutineScope {
                val content = this@PhoneModel
                launch { selectSpaceContent(content) }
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
            api.dao.cache("$userId:$path")?.let { cached ->
                runCatching { api.json.decodeFromString<List<Asset>>(cached.json) }.getOrNull()?.let { AssetPage(it, null) }
            }
        } else {
            api.dao.cache("$userId:$path")?.let { cached ->
                runCatching { api.json.decodeFromString<AssetPage>(cached.json) }.getOrNull()
            }
        }
        val albumsKey = "$userId:albums?spaceId=${current.spaceId}"
        val cachedAlbums = api.dao.cache(albumsKey)?.let { cached ->
            runCatching { api.json.decodeFromString<List<Album>>(cached.json) }.getOrNull()
        }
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

}
