/*
 * Scrolls the all grid and then the album list grid back to their first item.
 */
package com.jallador.phone

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class GridsScrollReset(
    private val allGrid: LazyGridState,
    private val albumListGrid: LazyGridState,
) {
    suspend operator fun invoke() {
        allGrid.scrollToItem(0)
        albumListGrid.scrollToItem(0)
    }
}
