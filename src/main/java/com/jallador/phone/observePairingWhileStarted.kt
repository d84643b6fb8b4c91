/*
 * Captures the pairing id once at call time, so a later id change ends polling instead of
 * following the new session, even after a restart.
 */
package com.jallador.phone

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Follows the active pairing id only while the host is STARTED. */
internal suspend fun observePairingWhileStarted(
    activity: MainActivity,
    pairing: State<PairingProgress?>,
    model: PhoneModel,
) {
    val sessionId = pairing.value?.id ?: return
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        pollPairingWhileActive(model, sessionId)
    }
}
