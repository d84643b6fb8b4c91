/*
 * Draws the Cancel and Save bar of the playback settings sheet and fetches weather locations for a
 * frame. Both buttons work on state holders owned by the caller: Cancel hands the name, settings,
 * saving, valid and discard states to PlaybackSettingsSheetLeave, and Save passes the name,
 * settings, base, saving and error states to saveFrameSettings. Save is usable only while no save
 * is running and the input is valid. The search helper builds an encoded query path and decodes
 * the raw JSON reply into locations.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.jallador.core.Frame
import com.jallador.core.FrameSettings
import com.jallador.core.WeatherLocation

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement

@Composable
private fun PlaybackSettingsSheetSurface(
    nameState: MutableState<String>,
    frame: Frame,
    settingsState: MutableState<FrameSettings>,
    close: () -> Unit,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    model: PhoneModel,
    baseState: MutableLongState,
    requestId: String,
    savingState: MutableState<Boolean>,
    validState: MutableState<Boolean>,
    discardState: MutableState<Boolean>,
    user: String,
    generation: Long,
    errorState: MutableState<String>,
) {
    Surface(tonalElevation = 4.dp) {
        // remember keeps the same lambda across recompositions and rebuilds it only when one of
        // the listed keys changes.
        val onCancel: () -> Unit = remember(nameState, frame, settingsState, close) {
            {
                PlaybackSettingsSheetLeave(
                    frame = frame,
                    close = close,
                    saving = savingState,
                    nameState = nameState,
                    settings = settingsState,
                    valid = validState,
                    discard = discardState,
                )
            }
        }
        // Reading both state values here makes the button follow them on recomposition. For
        // example, saving=false and valid=true enables Save, while saving=true disables it so a
        // second save cannot be started during the first.
        val enabled = !savingState.value && validState.value
        val onSave: () -> Unit = remember(
            focus, keyboard, scope, nameState, model, settingsState, baseState,
            requestId, frame, close,
        ) {
            {
                // Focus is dropped and the keyboard hidden before the save starts, because the
                // save then runs on its own.
                focus.clearFocus()
                keyboard?.hide()
                // The save runs in a coroutine on the caller's scope, so the click returns at once
                // and saveFrameSettings reports its outcome through close, savingState and
                // errorState.
                scope.launch {
                    saveFrameSettings(
                        model,
                        requestId,
                        frame,
                        user,
                        generation,
                        close,
                        savingState,
                        errorState,
                        nameState,
                        settingsState,
                        baseState,
                    )
                }
            }
        }
        // imePadding and navigationBarsPadding keep the buttons above the on-screen keyboard and
        // the system navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onCancel) { androidx.compose.material3.Text("Cancel") }
            Button(onSave, enabled = enabled) {
                // The label receives savingState so its text can change while a save runs.
                PlaybackSettingsSheetSaveLabel(savingState)
            }
        }
    }
}

/** Looks up weather locations matching [q] for the given frame. */
private suspend fun searchWeatherLocations(
    model: PhoneModel, frame: Frame, q: String,
): List<WeatherLocation> {
    val api = model.api
    // URLEncoder uses form encoding, so "New York" becomes "New+York" and "&" becomes "%26", and
    // the search text cannot break the query string.
    val path = "frames/${frame.id}/weather/locations?q=${URLEncoder.encode(q, "UTF-8")}"
    // retry = false makes a failed lookup fail at once without retrying, and the element type to
    // decode comes from the declared return type.
    return api.json.decodeFromJsonElement(api.raw(path, retry = false))
}
