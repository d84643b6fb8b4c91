/*
 * Scrolls the frame detail scroll state back to its top when invoked.
 */
package com.jallador.phone

import androidx.compose.foundation.ScrollState

internal class FrameDetailScrollReset(
    private val frameDetailScroll: ScrollState,
) {
    suspend operator fun invoke() {
        frameDetailScroll.scrollTo(0)
    }
}
