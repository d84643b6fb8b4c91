/*
 * Builds the scrolling body of one frame's playback settings sheet. A scaffold's bottom bar
 * receives every piece of shared state, and the column above it shows any error, the frame's sync
 * status, a name field and the settings editor. Edits go straight into the caller's MutableState
 * holders for name, settings and validity, so the bottom bar works on the same values the user
 * sees.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.jallador.core.Frame
import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsEditor

import kotlinx.coroutines.CoroutineScope

/**
 * All mutable state belongs to the caller; most parameters are only passed on to the bottom bar.
 */
@Composable
private fun PlaybackSettingsSheetContent(
    name: MutableState<String>,
    frame: Frame,
    settings: MutableState<FrameSettings>,
    close: () -> Unit,
    scope: CoroutineScope,
    model: PhoneModel,
    base: MutableLongState,
    requestId: String,
    discard: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    valid: MutableState<Boolean>,
    user: String,
    generation: Long,
    error: MutableState<String?>
) {
    // Read in composable scope so the bottom bar can take them as plain values.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Scaffold(
        bottomBar = {
            PlaybackSettingsSheetBottomBar(
                name,
                frame,
                settings,
                close,
                focus,
                keyboard,
                scope,
                model,
                base,
                requestId,
                discard,
                saving,
                valid,
                user,
                generation,
                error
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null error hides this line. In the status below, a missing applied revision counts
            // as 0 and a missing saved one as 1, so a frame reporting neither is never shown as
            // applied; saved 3 and applied 3 reads "Applied on frame", while applied 2 with online
            // null reads "Saved · frame is offline".
            error.value?.let { message -> Text(message, color = MaterialTheme.colorScheme.error) }
            // The frame has applied the settings once its applied revision reaches the saved one
            Text(
                if ((frame.appliedSettingsRevision
                        ?: 0L) >= (frame.settingsRevision ?: 1L)
                ) "Applied on frame" else if (frame.online == true) "Saved · waiting for frame" else "Saved · frame is offline"
            )
            OutlinedTextField(
                name.value,
                { name.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Name") }
            )
            // Validity is reported separately from the settings value; thumbnail uploads go
            // straight to the model for this frame.
            FrameSettingsEditor(
                settings.value,
                { settings.value = it },
                { valid.value = it },
                { thumbnail -> model.uploadThumbnail(frame, thumbnail) }
            )
            // Leaves room below the editor at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
