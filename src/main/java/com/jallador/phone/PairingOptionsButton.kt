/*
 * Offers a Cancel button that closes the pairing options by setting the shared pairingOptions flag
 * to false.
 */
package com.jallador.phone

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PairingOptionsButton(pairingOptions: MutableState<Boolean>) {
    OutlinedButton(onClick = { pairingOptions.value = false }) { Text("Cancel") }
}
