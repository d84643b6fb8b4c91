/*
 * With pending shares and a signed-in user, marks every passed frame as an upload target and opens
 * the upload sheet.
 */
package com.jallador.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.jallador.core.Frame

/** With pending shares and a signed-in user, targets all given frames and opens the upload sheet. */
@Composable
fun phoneAppFramesSync(
    activity: MainActivity,
    loginIdentity: String?,
    frames: List<Frame>,
    targets: MutableState<Set<String>>,
    uploadOpen: MutableState<Boolean>,
) {
    // Frames is a key, so a changed frame list re-targets and reopens the sheet while shares
    // remain.
    LaunchedEffect(activity.shares, frames, loginIdentity) {
        if (activity.shares.isEmpty() || loginIdentity == null) return@LaunchedEffect
        targets.value = frames.map { it.id }.toSet()
        uploadOpen.value = true
    }
}
