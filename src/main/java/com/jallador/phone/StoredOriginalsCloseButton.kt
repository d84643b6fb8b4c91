/*
 * Renders the stored-originals close control as a composable lambda object: an icon-only button
 * labelled "Close" when actions are compact, otherwise a text button.
 */
package com.jallador.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class StoredOriginalsCloseButton(
    private val compactActions: Boolean,
    private val onClose: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both branches call the same onClose, so compactActions changes only how the button
        // looks.
        if (compactActions) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            } else {
                TextButton(onClick = onClose) {
                    Text("Close")
                }
            }
    }
}
