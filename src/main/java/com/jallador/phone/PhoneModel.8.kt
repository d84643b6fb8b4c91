/*
 * View model that drives the phone app's library browsing and paging, sign-in, logout and family
 * invitations through one shared MutableStateFlow of PhoneState. Network work runs in action
 * blocks. Results that arrive late are checked against snapshots taken earlier: actionEpoch,
 * browseRequest, api.accountGeneration, the base URL and the session user id. A stale result is
 * then dropped instead of overwriting newer state.
 */
package com.jallador.phone

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.AcceptRequest
import com.jallador.core.Api
import com.jallador.core.GeneratedClient
import com.jallador.core.InvitationPreview
import com.jallador.core.Session
import com.jallador.core.invitationCode
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PhoneModel(
    application: Application,
    val api: Api,
    val state: MutableStateFlow<PhoneState>,
) : AndroidViewModel(application) {
    /**
     * Captured by verify and logout before their network call and checked again afterwards; a
     * different value means another action has started since.
     */
    internal var actionEpoch = 0L
    /**
     * Bumped by every scope switch, page request and logout, so more() can tell whether its page
     * still belongs to the current browse.
     */
    private var browseRequest = 0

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

    fun more() = action {
        val loaded = state.value
        // A null cursor means there is no next page to fetch, so nothing is requested.
        val cursor = loaded.cursor ?: return@action
        val accountGeneration = api.accountGeneration
        val frameId = api.session?.user?.id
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
            if (api.session?.user?.id == frameId) {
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

    suspend fun joinFamily(value: String): String {
        val token = invitationCode(value) ?: error("Paste a family invitation link or code.")
        // Accepting needs a signed-in user; the request is tied to that user id and the current
        // account generation.
        val user = api.session?.user?.id ?: error("Sign in to join this family.")
        val result = api.raw(
            "invitations/accept",
            "POST",
            objectOf("token" to j(token)),
            userId = user,
            generation = api.accountGeneration,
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
}
