/*
 * Runs the tab collector keyed by the login identity; repeatOnLifecycle cancels it below STARTED
 * and starts a fresh collection when the host returns.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Runs the tab collector while the host is STARTED; does nothing without a login identity. */
suspend fun observeTabWhileStarted(
    loginIdentity: String?,
    activity: MainActivity,
    model: PhoneModel,
    albumsOnly: Boolean,
    tab: MutableIntState,
) {
    // A null identity returns before any lifecycle work, so no collector runs.
    val identity = loginIdentity ?: return
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectTabs(
            captureMode = model,
            workspace = albumsOnly,
            activeTabCodeState = tab,
            loaderKey = identity,
        )
    }
}
