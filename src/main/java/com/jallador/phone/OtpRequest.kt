/*
 * Requests a one-time code for the trimmed email, then marks it sent, prefills the code field and
 * starts the resend counter.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class OtpRequest(
    private val model: PhoneModel,
    private val email: MutableState<String>,
    private val sent: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val resendSeconds: MutableIntState,
) {
    suspend operator fun invoke() {
        val result = model.api.raw("auth/otp", "POST", objectOf("email" to j(email.value.trim()))).jsonObject
        sent.value = true
        // Falls back to an empty string when the response has no localCode primitive, which clears
        // any earlier entry.
        code.value = result["localCode"]?.jsonPrimitive?.content ?: ""
        resendSeconds.intValue = 30
    }
}
