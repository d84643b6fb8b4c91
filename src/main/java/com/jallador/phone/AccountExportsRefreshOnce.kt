/*
 * Runs a single export-list refresh with the same error handling as one pass of the polling loop.
 * Cancellation goes to the caller, and any other failure becomes an `error` message only if the
 * session is still current.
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

import kotlinx.coroutines.Job

private suspend fun refreshOnce(
    api: Api, alive: AtomicBoolean, user: String, generation: Long, refreshVersion: MutableLongState,
    activeItem: MutableState<AccountExport?>, savedItem: MutableState<AccountExport?>,
    items: MutableState<List<AccountExport>>, uncertainAction: MutableState<Pair<String, Set<String>>?>,
    error: MutableState<String?>, downloadJob: MutableState<Job?>, saved: MutableState<File?>,
) {
    try {
        refreshAccountExports(
            api, alive, user, generation, refreshVersion, activeItem, savedItem, items,
            uncertainAction, error, downloadJob, saved,
        )
    } catch (e: CancellationException) {
        // Passing cancellation on lets the caller's scope stop this refresh normally.
        throw e
    } catch (e: Exception) {
        // A failure from an old session or generation is dropped so it cannot replace the current
        // error.
        if (isCurrentAccountExport(alive, api, user, generation)) error.value = e.message
    }
}
