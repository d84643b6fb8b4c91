/*
 * Composable add button whose press sets the shared flag that shows the pairing options.
 */
package com.jallador.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PairingAddButton(private val pairingOptions: MutableState<Boolean>) {
    @Composable fun Content() {
        PhoneAdd("Connect a frame") { pairingOptions.value = true }
    }
}
