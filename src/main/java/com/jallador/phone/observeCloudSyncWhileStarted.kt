/*
 * Runs the upload poller only when cloud processing is on and a user is logged in, and cancels it
 * whenever the host drops below STARTED.
 */
package com.jallador.phone

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Polls cloud upload progress while the authenticated host is STARTED. */
suspend fun observeCloudSyncWhileStarted(
    hasCloudProcessing: Boolean,
    loginIdentity: String?,
    activity: MainActivity,
    model: PhoneModel,
) {
    if (!hasCloudProcessing || loginIdentity == null) return
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        syncUploadsWhileActive(model)
    }
}
