/*
 * Loops until its coroutine is cancelled, writing each new index into Compose state; ids must be
 * non-empty, since modulo by zero throws.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Advances the cover index every eight seconds, wrapping around the list.
private suspend fun rotatingCoverCycle(ids: List<String>, index: MutableIntState) {
    delay(8000)
    while (true) {
        index.intValue = (index.intValue + 1) % ids.size
        delay(8000)
    }
}
