package com.jallador.phone

/**
 * Retires stale preparations only; unindexed partials are left in place.
 */
private suspend fun PhoneModel.retireStalePreparations() {
    originalPreparations.retireStale()
}
