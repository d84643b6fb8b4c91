/*
 * Consumes the pending file pick once. It snapshots and clears the picked URIs and the
 * destination, then rechecks that destination against the current account, server, space and
 * frames. If the check passes it stages the files; otherwise it asks the user to pick a
 * destination again.
 */
package com.jallador.phone

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallador.core.Album

internal class PickedFilesUploader(
    private val loginIdentity: String?,
    private val model: PhoneModel,
    private val pickedFiles: MutableState<ArrayList<Uri>>,
    private val pickerDestination: MutableState<PickerDestination?>,
    private val state: State<PhoneState>,
    private val message: MutableState<String>,
    private val tab: MutableIntState,
    private val showAlbums: MutableState<Boolean>,
    private val viewingAlbum: MutableState<Album?>,
    private val revealUploads: MutableState<Boolean>,
) {
    operator fun invoke() {
        // Leaves the pick state untouched when nothing is picked or no one is signed in.
        val input = pickedFiles.value.takeIf { it.isNotEmpty() } ?: return
        val identity = loginIdentity ?: return
        val destination = pickerDestination.value
        // The list is copied before clearing, and clearing happens even if the check below fails,
        // so a rejected pick is dropped rather than retried.
        val files = input.toList().also {
            pickedFiles.value = arrayListOf()
            pickerDestination.value = null
        }
        // A destination naming any frame outside the current space fails containsAll below, while
        // an empty frame list always passes.
        val currentFrameIds = state.value.boot?.frames.orEmpty()
            .filter { it.spaceId == state.value.spaceId }
            .map { it.id }
        // The destination is only used if it still matches the signed-in account, server and family.
        val authorizedDestination = destination?.takeIf {
            it.user == identity && it.generation == model.api.accountGeneration &&
                it.endpoint == model.api.baseUrl && it.space == state.value.spaceId
        }?.takeIf { currentFrameIds.containsAll(it.frames) }
        if (authorizedDestination == null) {
            message.value = "Your family or sign-in changed. Select the upload destination and try again."
            return
        }
        stageMemories(model, tab, showAlbums, viewingAlbum, revealUploads, files, authorizedDestination.frames, authorizedDestination.album)
    }
}
