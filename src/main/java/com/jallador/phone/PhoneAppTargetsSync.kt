/*
 * With pending shares and a signed-in user, writes the current space's frames into the caller's
 * target state, clears the album and opens the upload sheet.
 */
package com.jallador.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** With pending shares and a signed-in user, targets every frame of the current space and opens the upload sheet. */
@Composable
fun phoneAppTargetsSync(
    activity: MainActivity,
    loginIdentity: String?,
    state: State<PhoneState>,
    targets: MutableState<Set<String>>,
    targetAlbum: MutableState<String?>,
    uploadOpen: MutableState<Boolean>,
) {
    LaunchedEffect(activity.shares, loginIdentity) {
        if (activity.shares.isEmpty() || loginIdentity == null) return@LaunchedEffect
        // Read once per run, since state is no effect key; with no boot data the targets become
        // empty.
        val frames = state.value.boot?.frames.orEmpty().filter { it.spaceId == state.value.spaceId }
        targets.value = frames.map { it.id }.toSet()
        targetAlbum.value = null
        uploadOpen.value = true
    }
}
