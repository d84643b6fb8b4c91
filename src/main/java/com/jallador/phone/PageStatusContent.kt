/*
 * Renders the status area of a page from the PhoneState: an optional space-name heading, then
 * either a deletion notice or an error line, and a progress bar while busy. Every value is read
 * from state, so the content recomposes when that state changes.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * largeText only decides whether the heading is shown, and state is only read here, never written.
 */
@Composable
internal fun PageStatus(largeText: Boolean, state: PhoneState) {
    if (largeText) {
        // The active space's name, with a fixed fallback when it isn't found.
        val spaceName = state.boot!!.spaces.find { it.id == state.spaceId }?.name ?: "Family space"
        Text(spaceName, modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
    }
    if (state.deletingAccount) {
        // Announced politely as a live region; takes precedence over the
        // generic error line.
        Text(
            "Deleting your account…",
            modifier = Modifier
                .padding(8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    } else {
        // The error line appears only when no deletion is under way and error is non-null, so
        // a null error draws nothing.
        state.error?.let {
            Text(it, modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        }
    }
    // The bar does not depend on the lines above, so it can show alongside the deletion notice
    // or an error.
    if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
