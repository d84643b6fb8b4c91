/*
 * Scrolls the all-items grid to its first item once, but only while the reveal flag is set.
 */
package com.jallador.phone

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun revealUploadsAfterScroll(
    albumsOnly: Boolean,
    allGrid: LazyGridState,
    revealUploads: MutableState<Boolean>,
    tab: MutableIntState,
    state: State<PhoneState>,
) {
    // Tab index 1 and the All scope must both hold, and albums-only must be off.
    if (revealUploads.value && tab.intValue == 1 && state.value.library == LibraryScope.All && !albumsOnly) {
        allGrid.scrollToItem(0)
        // Clearing the flag after the scroll makes the jump one-shot; if the scroll is cancelled,
        // the flag stays set.
        revealUploads.value = false
    }
}
