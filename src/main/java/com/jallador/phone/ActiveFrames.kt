/*
 * Shows a bottom sheet where the owner of a space picks which of that space's frames get cloud
 * sync, capped by the entitlement's frame count. On open it waits until the model is no longer
 * busy, reloads, and seeds the selection from frames marked syncEnabled. Saving sends the sorted
 * selected IDs through model.action. isCurrent guards each async step, so late results are dropped
 * and the sheet closes once the session user, active space or ownership stop matching the IDs it
 * was opened with.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActiveFrames(
    model: PhoneModel,
    state: PhoneState,
    userID: String,
    spaceID: String,
    close: () -> Unit
) {
    // Keying on userID and spaceID resets the selection, loaded flag, error and saving state
    // whenever either one changes.
    val selected = remember(userID, spaceID) { mutableStateOf(emptySet<String>()) }
    val loaded = remember(userID, spaceID) { mutableStateOf(false) }
    val error = remember(userID, spaceID) { mutableStateOf<String?>(null) }
    val saving = remember(userID, spaceID) { mutableStateOf(false) }
    val current = isCurrent(model, userID, spaceID)
    // When the sheet no longer matches the session, the list is empty, so stale frames are never
    // drawn.
    val frames = if (current) state.boot?.frames?.filter { it.spaceId == spaceID }.orEmpty() else emptyList()
    // A missing entitlement gives a limit of 0, and the Save button's limit > 0 check then keeps
    // Save disabled.
    val limit = state.entitlement?.frames ?: 0L
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    LaunchedEffect(userID, spaceID) {
        // Polls every 100 ms until no other action is running, so the reload does not overlap it;
        // the effect is cancelled if the keys change.
        while (model.state.value.busy) delay(100)
        if (isCurrent(model, userID, spaceID)) reload(model, userID, spaceID, selected, loaded, error)
    }
    // Closes the sheet as soon as the user, space or ownership no longer match.
    LaunchedEffect(current) { if (!current) close() }
    // Drops IDs of frames that have disappeared: a selection of {a, b, c} against frames [a, c]
    // becomes {a, c}, so the count and the save never include stale IDs.
    LaunchedEffect(frames.map { it.id }) { selected.value = selected.value.intersect(frames.map { it.id }.toSet()) }
    // The effects above are already launched, so close() still runs even though nothing is drawn.
    if (!current) return
    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Syncing frames", style = MaterialTheme.typography.headlineSmall)
            Text("Choose which frames receive new memories. Downloaded memories keep playing when cloud sync is paused.")
            Text("${selected.value.size} of $limit frames selected", Modifier.testTag("active-frames.count"))
            // For example, a limit of 2 with 3 frames selected shows this warning, and the size <=
            // limit check on Save disables it.
            if (selected.value.size > limit) Text("Choose at most $limit frames.", color = MaterialTheme.colorScheme.error)
            // Checked only after loading, so the empty starting selection is not mistaken for a
            // user choice.
            if (loaded.value && selected.value.isEmpty()) Text("Cloud sync will pause on all your frames.")
            if (saving.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Saving sync settings… Changes may still be applied after you close.", style = MaterialTheme.typography.bodySmall)
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (!loaded.value) {
                    // A spinner shows while an action runs. Otherwise the load failed or was
                    // skipped, so Retry is offered.
                    if (state.busy) CircularProgressIndicator()
                    else TextButton({ reload(model, userID, spaceID, selected, loaded, error) }) { Text("Retry") }
                } else frames.forEach { frame ->
                    val checked = frame.id in selected.value
                    // The whole row toggles the frame and is disabled while the model is busy. The
                    // Checkbox has no handler of its own.
                    Row(
                        Modifier.fillMaxWidth().testTag("active-frames.${frame.id}").toggleable(checked, !state.busy, Role.Checkbox) { value ->
                            selected.value = if (value) selected.value + frame.id else selected.value - frame.id
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { Checkbox(checked, null, enabled = !state.busy); Text(frame.name, Modifier.weight(1f)) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(close) { Text(if (saving.value) "Close" else "Cancel") }
                Button({
                    // The sorted IDs are captured before the action starts, so toggles made during
                    // saving do not change what is sent.
                    val ids = selected.value.sorted()
                    error.value = null
                    saving.value = true
                    model.action {
                        try {
                            model.setActiveFrames(spaceID, ids)
                            // Closes only if the sheet still matches the session; otherwise the
                            // close effect has already handled it.
                            if (isCurrent(model, userID, spaceID)) close()
                        } catch (e: CancellationException) {
                            // Rethrowing lets coroutine cancellation propagate instead of being
                            // shown as an error.
                            throw e
                        } catch (e: Exception) {
                            // The error is shown only while the sheet still matches the session,
                            // so an error from another space is not displayed here.
                            if (isCurrent(model, userID, spaceID)) error.value = e.message
                        } finally {
                            // Runs on success, failure and cancellation alike, so the progress bar
                            // always clears.
                            saving.value = false
                        }
                    }
                }, Modifier.testTag("active-frames.save"), enabled = loaded.value && !state.busy && limit > 0 && selected.value.size <= limit) { Text("Save") }
            }
        }
    }
}

/**
 * True only when the session user, the model's active space and an owned space entry in boot all
 * match. A missing session or boot yields false.
 */
private fun isCurrent(model: PhoneModel, userID: String, spaceID: String): Boolean {
    val state = model.state.value
    return model.api.session?.user?.id == userID && state.spaceId == spaceID &&
        state.boot?.spaces?.any { it.id == spaceID && it.ownerId == userID } == true
}

/**
 * Checks before and after load(false) so that a switch during the load never writes another
 * space's frames into the selection. On failure, loaded stays false, so Retry appears, and a
 * fallback message covers errors that have no message.
 */
private fun reload(
    model: PhoneModel, userID: String, spaceID: String,
    selected: MutableState<Set<String>>, loaded: MutableState<Boolean>, error: MutableState<String?>
) {
    model.action {
        try {
            if (!isCurrent(model, userID, spaceID)) return@action
            model.load(false)
            if (!isCurrent(model, userID, spaceID)) return@action
            selected.value = model.state.value.boot?.frames.orEmpty()
                .filter { it.spaceId == spaceID && it.syncEnabled }
                .map { it.id }.toSet()
            loaded.value = true
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (isCurrent(model, userID, spaceID)) {
                error.value = e.message ?: "Sync settings could not be loaded."
            }
        }
    }
}
