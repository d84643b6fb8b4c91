/*
 * Wraps the model's suspending refresh as a callable object.
 */
package com.jallador.phone

internal class ModelRefresh(
    private val model: PhoneModel,
) {
    suspend operator fun invoke() {
        model.refresh()
    }
}
