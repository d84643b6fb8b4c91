/*
 * Cleans up when its disposable effect ends: it marks the work as not alive, cancels any current
 * operation, then deletes the folder.
 */
package com.jallador.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private class StoredOriginalDisposer(
    private val alive: AtomicBoolean,
    private val folder: File,
    private val operationState: MutableState<OriginalOperation?>,
) :
    DisposableEffectResult {
    override fun dispose() {
        alive.set(false)
        operationState.value?.cancel()
        // Deletion runs last, after cancellation has been requested.
        folder.deleteRecursively()
    }
}
