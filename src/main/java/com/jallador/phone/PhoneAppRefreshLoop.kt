/*
 * Each cycle refreshes the selected tab's data unless the model is busy, then waits 30 seconds; a
 * changed model, albumsOnly, tab or login restarts the loop.
 */
package com.jallador.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Refreshes the data of the selected tab every 30 seconds while the model is idle. */
@Composable
fun phoneAppRefreshLoop(
    model: PhoneModel,
    albumsOnly: Boolean,
    tab: MutableIntState,
    loginIdentity: String?,
) {
    LaunchedEffect(model, albumsOnly, tab, loginIdentity) {
        while (isActive) {
            try {
                // A busy model skips the cycle but still waits.
                if (!model.state.value.busy) {
                    val currentState = model.state.value
                    if (tab.intValue != 0) {
                        // Frames are refreshed on every tab unless the current space is owned by the user.
                        val notOwned = currentState.boot?.spaces?.none {
                            it.id == currentState.spaceId && it.ownerId == loginIdentity
                        }
                        // notOwned is null when boot or spaces is missing, so then nothing is
                        // refreshed here.
                        if (notOwned == true) model.refreshFrames()
                    }
                    // Tab 0 refreshes frames here, so the check above excludes it; tab values
                    // beyond 2 refresh nothing.
                    when (tab.intValue) {
                        0 -> model.refreshFrames()
                        1 -> if (albumsOnly) model.refreshAlbums() else model.refreshLibrary(true)
                        2 -> model.refreshEntitlement()
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being swallowed as an ordinary
                // failure.
                throw cancelled
            } catch (_: Exception) {
                // A failed refresh is retried on the next cycle.
            }
            delay(30_000)
        }
    }
}
