/*
 * Suspends while scrolling the memory detail view's scroll state back to offset zero.
 */
package com.jallador.phone

import androidx.compose.foundation.ScrollState

internal class MemoryDetailScrollReset(
    private val memoryDetailScroll: ScrollState,
) {
    suspend operator fun invoke() {
        memoryDetailScroll.scrollTo(0)
    }
}
