/*
 * Checks one pairing session repeatedly, stopping when it is cleared, replaced, ended or fully
 * downloaded, and pacing requests by session state.
 */
package com.jallador.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Polls only the pairing id held by [PhoneModel.pairing] until the frame
 * reports ended or all memories are downloaded. A mismatched id stops polling
 * immediately.
 */
internal suspend fun CoroutineScope.pollPairingWhileActive(
    model: PhoneModel,
    id: String,
) {
    while (isActive) {
        // The pairing is reread on every pass, so a cleared or replaced session stops the loop on
        // the next iteration.
        val progress = model.pairing.value
            ?.takeIf { it.id == id && it.state != "ended" }
            ?: return
        // Missing download info counts as incomplete; for example, 12 of 12 downloaded returns,
        // while 11 of 12 keeps polling.
        val memoriesComplete = progress.downloads
            ?.let { it.downloaded >= it.totalMemories } == true
        if (memoriesComplete) return
        try {
            model.checkPairing(progress)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Keep polling so a transient error does not abandon an active session.
        }
        // Bound sessions are polled less often.
        delay(if (progress.state == "bound") 5000L else 2000L)
    }
}
