/*
 * Callback that forwards a pairing dismissal straight to the model.
 */
package com.jallador.phone

private class DismissPairingAction(private val model: PhoneModel) : () -> Unit {
    override fun invoke() { model.dismissPairing() }
}
