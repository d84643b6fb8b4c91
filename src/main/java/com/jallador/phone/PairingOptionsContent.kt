/*
 * Shows two ways to start pairing with a frame: scanning a QR code with the ML Kit scanner, or
 * typing the code by hand. Both buttons first hide the options through pairingOptions and then
 * hand off to manualPairing. A scanned value that is not a valid code instead sets message and
 * shows the options again.
 */
package com.jallador.phone

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

@Composable
internal fun PairingOptionsContent(
    pairingOptions: MutableState<Boolean>,
    activity: MainActivity,
    prompt: MutableState<Prompt?>,
    model: PhoneModel,
    message: MutableState<String?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Open the pairing screen on your frame.")
        // If the scan task fails, pairing falls back to manualPairing with no code, unlike the
        // rejection branch below, which reopens the options.
        Button(
            onClick = {
                pairingOptions.value = false
                GmsBarcodeScanning.getClient(activity).startScan()
                    .addOnSuccessListener { barcode ->
                        // Accept either a bare 8-digit code or a link carrying it as ?code=
                        val raw = barcode.rawValue.orEmpty()
                        val code = if (raw.matches(Regex("[0-9]{8}"))) {
                            raw
                        } else {
                            // runCatching turns a parse failure into null, so a malformed string
                            // reaches the rejection branch instead of throwing.
                            runCatching { Uri.parse(raw).getQueryParameter("code") }.getOrNull()
                        }
                        // The query value is checked again, so a link such as ?code=1234, which is
                        // not exactly eight digits, is rejected.
                        if (code != null && code.matches(Regex("[0-9]{8}"))) {
                            manualPairing(model, prompt, code)
                        } else {
                            message.value = "This QR code isn't a frame pairing code. You can enter the code from the frame."
                            pairingOptions.value = true
                        }
                    }
                    .addOnFailureListener { manualPairing(model, prompt) }
                    // Backing out of the scanner cancels the task; the options open again.
                    .addOnCanceledListener { pairingOptions.value = true }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Scan QR code") }
        OutlinedButton(
            onClick = {
                pairingOptions.value = false
                manualPairing(model, prompt)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Enter the 8-digit code") }
    }
}
