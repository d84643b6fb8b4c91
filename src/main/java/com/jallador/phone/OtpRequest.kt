/*
 * Requests a one-time code for the trimmed email, then marks it sent, prefills the code field and
 * starts the resend counter.
 */
package com.jallador.phone

import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class OtpRequest(
    private val model: PhoneModel,
    private val email: String,
    private val onCodeSent: (Boolean) -> Unit,
    private val onCodeChange: (String) -> Unit,
    private val onResendSeconds: (Int) -> Unit,
) {
    suspend operator fun invoke() {
        val result = model.api.raw("auth/otp", "POST", objectOf("email" to j(email.trim()))).jsonObject
        onCodeSent(true)
        // Falls back to an empty string when the response has no localCode primitive, which clears
        // any earlier entry.
        onCodeChange(result["localCode"]?.jsonPrimitive?.content ?: "")
        onResendSeconds(30)
    }
}
