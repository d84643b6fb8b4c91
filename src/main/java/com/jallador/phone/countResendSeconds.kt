/*
 * Performs one tick per call, so 3 becomes 2 after a second; callers must call it again to keep
 * counting.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Counts the resend delay down by one second while cooldown time remains. */
suspend fun countResendSeconds(resendSeconds: MutableIntState) {
    if (resendSeconds.intValue > 0) {
        delay(1_000)
        resendSeconds.intValue -= 1
    }
}
