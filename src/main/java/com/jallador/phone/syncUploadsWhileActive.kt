/*
 * Polls upload sync for as long as the calling scope lives, so one failed sync does not end
 * polling.
 */
package com.jallador.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Syncs uploads every 2.5 seconds while the scope is active, skipping a tick
 * while the model is busy.
 */
suspend fun CoroutineScope.syncUploadsWhileActive(model: PhoneModel) {
    while (isActive) {
        try {
            if (!model.state.value.busy) {
                model.syncUploads()
            }
        } catch (cancelled: CancellationException) {
            // Rethrowing lets cancellation end the loop instead of being swallowed by the generic
            // catch below.
            throw cancelled
        } catch (_: Exception) {
            // Keep the poller alive; failed syncs are retried on the next tick.
        }
        delay(2500L)
    }
}
