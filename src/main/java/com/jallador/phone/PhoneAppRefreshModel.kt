/*
 * Suspends until the model's refresh returns.
 */
package com.jallador.phone

internal suspend fun refreshModel(model: PhoneModel) {
    model.refresh()
}
