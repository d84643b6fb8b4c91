/*
 * Builds the body of a frame's playback settings sheet: an optional error line, a status line
 * comparing the frame's applied settings revision with the saved one, a name field, the cover
 * setting and the settings editor. All editable state is owned by the caller through the passed
 * MutableState holders; this column only reads them and writes user edits back. Saving is started
 * from the editor through saveFrameSettings.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallador.core.Frame
import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsEditor

@Composable
internal fun PlaybackSettingsSheetColumnContent(
    innerPadding: PaddingValues,
    frame: Frame,
    model: PhoneModel,
    nameState: MutableState<String>,
    settingsState: MutableState<FrameSettings>,
    validState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // The column takes the caller's inner padding so content clears the surrounding sheet chrome,
    // with 12dp between children.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The error line appears only while errorState holds a non-null message.
        errorState.value?.let { error ->
            Text(
                text = error,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The frame reports the settings revision it has applied; compare it with the saved one.
        val appliedRevision = frame.appliedSettingsRevision ?: 0L
        // Missing revisions default to 0 applied and 1 desired, so a frame reporting neither shows
        // as not yet applied.
        val desiredRevision = frame.settingsRevision ?: 1L
        val appliedStatus =
            when {
                // For example, applied 5 with desired 5 reads as applied, while applied 4 with
                // desired 5 falls through to the online check.
                appliedRevision >= desiredRevision -> "Applied on frame"
                // A null online flag is treated like offline, because only true matches here.
                frame.online == true -> "Saved · waiting for frame"
                else -> "Saved · frame is offline"
            }
        Text(
            text = appliedStatus,
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            label = { Text("Name") },
        )
        // The cover setting is disabled while a save is in progress.
        FrameCoverSetting(frame = frame, model = model, enabled = !savingState.value)
        FrameSettingsEditor(
            settings = settingsState.value,
            onSettingsChange = { settingsState.value = it },
            onValidationChange = { validState.value = it },
            onSaveRequested = { saveFrameSettings(model = model, frame = frame) },
        )
    }
}
