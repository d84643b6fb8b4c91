package com.jallador.phone

/**
 * Runs in sequence: partial cleanup starts only after retireStale returns.
 */
private suspend fun PhoneModel.retireAndCleanPartials() {
    originalPreparations.retireStale()
    originalPreparations.cleanUnindexedPartials()
}
