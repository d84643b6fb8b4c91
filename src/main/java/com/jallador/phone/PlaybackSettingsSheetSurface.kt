/*
 * Draws the action bar at the foot of the playback settings sheet, with a discard button and a
 * save button. Both work through Compose state handed in by the caller, which
 * leavePlaybackSettingsSheet and saveFrameSettings read and write. The save button reads
 * savingState and validState on each recomposition, so whether it is enabled follows whatever
 * those routines or validation set.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.jallador.core.Frame
import com.jallador.core.FrameSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PlaybackSettingsSheetSurface(
    private val nameState: MutableState<String>,
    private val frame: Frame,
    private val settingsState: MutableState<FrameSettings>,
    private val onClose: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val model: PhoneModel,
    private val baseState: MutableLongState,
    private val requestId: String,
    private val discardState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val validState: MutableState<Boolean>,
    private val user: String,
    private val generation: Long,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Surface(tonalElevation = 4.dp) {
            // imePadding and navigationBarsPadding lift the row above the on-screen keyboard and
            // the navigation bar, so both buttons stay reachable while a field is being edited.
            Row(
                modifier = Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                val leave: () -> Unit = { leavePlaybackSettingsSheet(frame, onClose, nameState, settingsState, discardState) }
                TextButton(onClick = leave) { DiscardButtonLabel() }
                // While savingState is true the button is disabled whatever validState holds,
                // which blocks a second save from starting while one is running.
                val enabled = !savingState.value && validState.value
                // Focus is cleared and the keyboard hidden inside the click itself, before the
                // coroutine starts; the save runs in scope because onClick cannot suspend.
                val save: () -> Unit = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    scope.launch {
                        saveFrameSettings(
                            model, requestId, frame, user, generation, onClose,
                            savingState, errorState, nameState, settingsState, baseState,
                        )
                    }
                }
                Button(onClick = save, enabled = enabled) { SaveButtonLabel(savingState) }
            }
        }
    }
}
