/*
 * Polls support media in a loop, calling refreshSupportMedia about every five seconds until the
 * coroutine is cancelled or isCurrentSupportAccess returns false. supportBusy is read before each
 * cycle; while it is true the refresh is skipped, but the loop still waits and rechecks. Failures
 * reach error only while access is still current, and a success here does not clear error.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.SupportMediaRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollSupportMedia(
    alive: AtomicBoolean,
    api: Api,
    user: String,
    supportRoleGeneration: Long,
    supportEndpoint: String,
    supportBusy: MutableState<Boolean>,
    supportRevision: MutableLongState,
    supportPagesLoaded: MutableIntState,
    supportItems: MutableState<List<SupportMediaRequest>>,
    supportNextCursor: MutableState<String>,
    choosingSupportRequest: MutableState<SupportMediaRequest?>,
    selectedSupportAsset: MutableState<Asset?>,
    error: MutableState<String?>,
) {
    // Refreshes support media every five seconds while the scope is active and
    // the support access is still current. Per-cycle failures are contained so
    // one failed refresh cannot kill the poller.
    while (isActive &&
        isCurrentSupportAccess(alive, api, user, supportRoleGeneration, supportEndpoint)
    ) {
        // A skipped cycle still waits the full delay, so the next attempt comes up to five seconds
        // later.
        if (!supportBusy.value) {
            try {
                refreshSupportMedia(
                    alive,
                    api,
                    user,
                    supportRoleGeneration,
                    supportEndpoint,
                    supportRevision,
                    supportPagesLoaded,
                    supportItems,
                    supportNextCursor,
                    choosingSupportRequest,
                    selectedSupportAsset,
                )
            } catch (cause: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being swallowed by the
                // Exception handler below.
                throw cause
            } catch (cause: Exception) {
                if (isCurrentSupportAccess(
                        alive,
                        api,
                        user,
                        supportRoleGeneration,
                        supportEndpoint,
                    )
                ) {
                    // This has no fallback text, so an exception without a message sets error to
                    // null.
                    error.value = cause.message
                }
            }
        }
        // delay can be cancelled, so cancelling during the wait ends the loop at once.
        delay(5_000L)
    }
}
