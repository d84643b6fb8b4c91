/*
 * Ends a Compose effect by clearing the shared alive flag, then bumping a revision counter.
 */
package com.jallador.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import java.util.concurrent.atomic.AtomicBoolean

class SupportAccessDisposeEffect(
    private val alive: AtomicBoolean,
    private val revisionState: MutableLongState,
) : DisposableEffectResult {

    override fun dispose() {
        alive.set(false)
        // Bumping after clearing lets any reader of this state see alive already false.
        revisionState.longValue = revisionState.longValue + 1L
    }
}
