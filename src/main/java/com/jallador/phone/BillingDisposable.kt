/*
 * Closes the billing instance when the owning Compose effect is disposed.
 */
package com.jallador.phone

import androidx.compose.runtime.DisposableEffectResult

internal class BillingDisposable(
    private val billing: Billing,
) : DisposableEffectResult {
    override fun dispose() {
        billing.close()
    }
}
