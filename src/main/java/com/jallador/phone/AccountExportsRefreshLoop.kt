/*
 * Keeps the export list fresh by calling `refreshAccountExports` in a loop, with a 3-second pause
 * after each pass, until the coroutine scope is cancelled. It shares its state holders with the
 * rest of the export screen. A failed pass is shown through `error` only while the session is
 * still current, and the next pass tries again.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.jallador.core.AccountExport
import com.jallador.core.Api

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.refreshLoop(
    api: Api, alive: AtomicBoolean, user: String, generation: Long,
    refreshVersion: MutableLongState, activeItem: MutableState<AccountExport?>,
    savedItem: MutableState<AccountExport?>, items: MutableState<List<AccountExport>>,
    uncertainAction: MutableState<Pair<String, Set<String>>?>, error: MutableState<String?>,
    downloadJob: MutableState<Job?>, saved: MutableState<File?>,
) {
    // Poll the export list every 3 seconds while the scope is active.
    while (isActive) {
        // Catching per pass keeps one failed refresh from ending polling.
        try {
            refreshAccountExports(
                api, alive, user, generation, refreshVersion, activeItem, savedItem, items,
                uncertainAction, error, downloadJob, saved,
            )
        } catch (e: CancellationException) {
            // Rethrowing cancellation is what ends the loop when the scope is cancelled.
            throw e
        } catch (e: Exception) {
            if (isCurrentAccountExport(alive, api, user, generation)) error.value = e.message
        }
        // The pause also follows failed passes, so a failing server is polled at most once per 3
        // seconds plus call time; `delay` is also where cancellation is seen between passes.
        delay(3_000)
    }
}
