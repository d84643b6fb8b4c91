/*
 * Top-level helpers for the phone app's Compose UI: plain read and set accessors over MutableState
 * and MutableIntState holders, plus routines that group several of those writes into one
 * navigation, sheet or prompt change. Navigation uses an integer tab index, where tab 1 holds
 * uploads and albums and tab 0 is the starting tab. Work on the model runs through model.action,
 * and snackbars are launched on a caller-supplied scope. The restart functions re-enter Header and
 * PhoneApp when Compose recomposes them.
 */
package com.jallador.phone

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import com.jallador.core.Album
import com.jallador.core.AppCapabilities
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun setShowAlbums(showAlbums: MutableState<Boolean>, value: Boolean) {
    showAlbums.value = value
}

private fun readPairingOptions(open: MutableState<Boolean>): Boolean = open.value

internal fun setPairingOptions(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

internal fun readPickerDestination(destination: MutableState<PickerDestination>): PickerDestination =
    destination.value

internal fun setPickerDestination(destination: MutableState<PickerDestination>, value: PickerDestination) {
    destination.value = value
}

internal fun readPickedFiles(pickedFiles: MutableState<ArrayList<Uri>>): ArrayList<Uri> = pickedFiles.value

/**
 * Compose only notices a new value being assigned, so the list must be replaced here; adding to
 * the existing ArrayList in place would not trigger recomposition.
 */
internal fun setPickedFiles(pickedFiles: MutableState<ArrayList<Uri>>, list: ArrayList<Uri>) {
    pickedFiles.value = list
}

// Stages the picked memories and, on success, shows them among the uploads.
internal fun stageMemories(
    model: PhoneModel,
    tab: MutableIntState,
    showAlbums: MutableState<Boolean>,
    viewingAlbum: MutableState<Album?>,
    revealUploads: MutableState<Boolean>,
    uris: List<Uri>,
    frameIds: List<String>,
    albumId: String?
): Boolean {
    // If the model refuses to stage, no UI state is touched and the caller gets false.
    if (!model.stage(uris, frameIds, albumId)) {
        return false
    }
    // On success the view moves to tab 1 with the album list hidden and any open album closed, so
    // the uploads list itself is showing before revealUploads asks for it to be revealed.
    setTab(tab, 1)
    setShowAlbums(showAlbums, false)
    setViewingAlbum(viewingAlbum, null)
    setRevealUploads(revealUploads, true)
    // The library is reset to All only when another scope is active, so newly staged items are not
    // hidden by a filter and an already-All library is not reselected.
    if (model.state.value.library != LibraryScope.All) {
        model.action { model.selectLibrary(LibraryScope.All) }
    }
    return true
}

// Back closes an open album first; otherwise it drops any frame editing and returns to the first tab.
private fun handleBack(
    model: PhoneModel,
    tab: MutableIntState,
    viewingAlbum: MutableState<Album?>,
    selectedFrame: MutableState<Frame?>,
    editingSettings: MutableState<Frame?>,
    editingCrop: MutableState<Pair<Asset, Frame>?>
) {
    // Only an album open on tab 1 is closed by Back, and the library is refreshed as that album
    // closes.
    if (readTab(tab) == 1 && readViewingAlbum(viewingAlbum) != null) {
        setViewingAlbum(viewingAlbum, null)
        model.action { model.refreshLibrary() }
    } else {
        // Every other case, including tab 1 with no album open, clears the selected frame and both
        // editors and then returns to tab 0.
        setSelectedFrame(selectedFrame, null)
        setEditingSettings(editingSettings, null)
        setEditingCrop(editingCrop, null)
        setTab(tab, 0)
    }
}

internal fun readLoginEndpoint(loginEndpoint: MutableState<String>): String = loginEndpoint.value

internal fun setLoginEndpoint(loginEndpoint: MutableState<String>, value: String) {
    loginEndpoint.value = value
}

private fun readConfiguredEndpoint(configuredEndpoint: MutableState<String>): String = configuredEndpoint.value

internal fun setConfiguredEndpoint(configuredEndpoint: MutableState<String>, value: String) {
    configuredEndpoint.value = value
}

internal fun readLocalAuth(localAuth: MutableState<Boolean?>): Boolean? = localAuth.value

internal fun setLocalAuth(localAuth: MutableState<Boolean?>, value: Boolean?) {
    localAuth.value = value
}

internal fun readAuthCapabilities(authCapabilities: MutableState<AppCapabilities>): AppCapabilities =
    authCapabilities.value

internal fun setAuthCapabilities(authCapabilities: MutableState<AppCapabilities>, capabilities: AppCapabilities) {
    authCapabilities.value = capabilities
}

internal fun readAuthConfigurationAttempt(attempt: MutableIntState): Int = attempt.intValue

internal fun setAuthConfigurationAttempt(attempt: MutableIntState, value: Int) {
    attempt.intValue = value
}

internal fun readAuthConfigurationError(error: MutableState<Boolean>): Boolean = error.value

internal fun setAuthConfigurationError(error: MutableState<Boolean>, value: Boolean) {
    error.value = value
}

internal fun requestCode(
    model: PhoneModel,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    code: MutableState<String>,
    resendSeconds: MutableIntState
) {
    // The three writes run only after model.requestCode returns, so the resend countdown holds the
    // returned seconds and sent and the cleared code follow a completed request.
    model.action {
        resendSeconds.intValue = model.requestCode(email.value)
        sent.value = true
        code.value = ""
    }
}

// Opens the upload sheet aimed at every given frame and no album.
internal fun openUpload(
    frames: List<Frame>,
    targets: MutableState<Set<String>>,
    targetAlbum: MutableState<String?>,
    uploadOpen: MutableState<Boolean>
) {
    // Every given frame becomes a target; an empty list gives an empty set, and duplicate ids
    // collapse into one.
    setTargets(targets, frames.map { it.id }.toSet())
    setTargetAlbum(targetAlbum, null)
    setUploadOpen(uploadOpen, true)
}

/**
 * The code argument pre-fills the pairing code field, empty by default. On submit the values are
 * looked up by the field keys "code" and "name", and a missing key becomes an empty string through
 * orEmpty.
 */
internal fun manualPairing(model: PhoneModel, prompt: MutableState<Prompt?>, code: String = "") {
    setPrompt(
        prompt,
        Prompt(
            "Connect a frame",
            listOf(
                Field("code", "Eight-digit pairing code", code, numeric = true),
                Field("name", "Frame name", "Family frame")
            ),
            confirmLabel = "Connect",
            onSubmit = { values -> model.pairFrame(values["code"].orEmpty(), values["name"].orEmpty()) }
        )
    )
}

/**
 * Closes the join sheet, forgets the invited frame id, and tells the model the invitation is
 * dismissed.
 */
private fun dismissJoin(model: PhoneModel, joinOpen: MutableState<Boolean>, inviteFrameId: MutableState<String?>) {
    setJoinOpen(joinOpen, false)
    setInviteFrameId(inviteFrameId, null)
    model.dismissInvitation()
}

private fun joinedFamily(
    model: PhoneModel,
    scope: CoroutineScope,
    joinOpen: MutableState<Boolean>,
    inviteFrameId: MutableState<String?>,
    tab: MutableIntState,
    snackbar: SnackbarHostState,
    family: String
) {
    // These are the same three steps as dismissJoin, followed by a switch to tab 0.
    setJoinOpen(joinOpen, false)
    setInviteFrameId(inviteFrameId, null)
    model.dismissInvitation()
    setTab(tab, 0)
    // showSnackbar suspends until the snackbar is gone, so it is launched on the scope rather than
    // blocking this call.
    scope.launch { snackbar.showSnackbar("Joined $family") }
}

internal fun readContent(content: MutableState<List<Asset>>): List<Asset> = content.value

internal fun setContent(content: MutableState<List<Asset>>, list: List<Asset>) {
    content.value = list
}

internal fun readMembers(members: MutableState<List<Member>>): List<Member> = members.value

internal fun setMembers(members: MutableState<List<Member>>, list: List<Member>) {
    members.value = list
}

/**
 * Closes the upload sheet, then has the activity clear the shared originals it was holding.
 */
private fun closeUpload(activity: MainActivity, uploadOpen: MutableState<Boolean>) {
    setUploadOpen(uploadOpen, false)
    activity.clearSharedOriginals()
}

// Recomposition restart for Header.
private fun restartHeader(title: String, subtitle: String, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // Setting the lowest bit of changed is the Compose force flag, so Header redraws fully with
    // the same title and subtitle.
    Header(title, subtitle, composer, updateChangedFlags(changed or 1), defaults)
}

// Recomposition restart for PhoneApp when it returns early.
private fun restartPhoneAppEarlyReturn(
    activity: MainActivity,
    incoming: Uri?,
    incomingVersion: Int,
    model: PhoneModel,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Re-invokes PhoneApp with the same arguments and the force flag set. This is used when the
    // earlier composition ended through an early return.
    PhoneApp(activity, incoming, incomingVersion, model, composer, updateChangedFlags(changed or 1), defaults)
}

// Recomposition restart for PhoneApp.
private fun restartPhoneApp(
    activity: MainActivity,
    incoming: Uri?,
    incomingVersion: Int,
    model: PhoneModel,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Same re-invocation as restartPhoneAppEarlyReturn, registered for the path where PhoneApp ran
    // to its end.
    PhoneApp(activity, incoming, incomingVersion, model, composer, updateChangedFlags(changed or 1), defaults)
}
