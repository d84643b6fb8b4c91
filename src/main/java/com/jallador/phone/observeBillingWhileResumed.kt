/*
 * Billing collection is cancelled on pause and restarted on resume, and a null identity is passed
 * through unchanged.
 */
package com.jallador.phone

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/** Runs the billing collector only while the UI is RESUMED. */
suspend fun observeBillingWhileResumed(
    activity: MainActivity,
    loginIdentity: String?,
    billing: Billing,
) {
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        collectBilling(loginIdentity, billing)
    }
}
