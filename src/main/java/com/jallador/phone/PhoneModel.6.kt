package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.AssetPage
import com.jallador.core.FrameStatus
import com.jallador.core.GeneratedClient
import com.jallador.core.PendingUpload
import com.jallador.core.PhonePairingStatus
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the pairing for one frame at a time; the pairing checks compare against it and
 * api.accountGeneration so that late answers are dropped.
 */
class PhoneModel(application: Application) : AndroidViewModel(application) {
    private val api: Api
    /**
     * A null value means no pairing is tracked, so checkPairing then discards every result it
     * receives.
     */
    private val pairing: MutableStateFlow<PairingProgress?>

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
            api.dao.updateUpload(item.copy(status = "processing"))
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
                    userId = user,
                    generation = generation,
                    signOutOnAuthError = false,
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
                userId = user,
                generation = generation,
                signOutOnAuthError = false,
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
}
