/*
 * Non-suspending entry point that schedules a data reload on the model's own scope.
 */
package com.jallador.phone

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun PhoneModel.selectSpace(id: String) {
    // The caller returns before any reload finishes.
    scope.launch {
        // Library and metadata reload in parallel for the newly selected Space.
        coroutineScope {
            launch { refreshLibrary() }
            launch { refreshMetadata() }
        }
    }
}
