/*
 * Extension on PhoneModel that combines two refresh calls into one suspending step.
 */
package com.jallador.phone

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Refreshes albums and entitlement side by side and returns once both are done.
suspend fun PhoneModel.refreshMetadata() {
    // A failure in either child cancels the other and is rethrown here.
    coroutineScope {
        launch { refreshAlbums() }
        launch { refreshEntitlement() }
    }
}
