/*
 * Runs one support media refresh and turns its outcome into the shared error state. Success clears
 * any message and cancellation propagates. Any other exception sets a message only if
 * isCurrentSupportAccess still returns true for the same alive flag, api, user, role generation
 * and endpoint. The state holders pass straight through to refreshSupportMedia, and this function
 * itself writes only error.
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

// Refreshes once and clears the error on success; a failure is only reported
// while the support access is still current.
internal suspend fun CoroutineScope.refreshSupportMediaAndReport(
    alive: AtomicBoolean,
    api: Api,
    user: String,
    supportRoleGeneration: Long,
    supportEndpoint: String,
    supportRevision: MutableLongState,
    supportPagesLoaded: MutableIntState,
    supportItems: MutableState<List<SupportMediaRequest>>,
    supportNextCursor: MutableState<String>,
    choosingSupportRequest: MutableState<SupportMediaRequest?>,
    selectedSupportAsset: MutableState<Asset?>,
    error: MutableState<String?>,
) {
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
        // Reached only when the refresh returns without throwing, so a message left by an earlier
        // failure is cleared.
        error.value = null
    } catch (cause: CancellationException) {
        // Caught before the general Exception handler so the coroutine is cancelled rather than
        // having cancellation recorded as an error.
        throw cause
    } catch (cause: Exception) {
        // Checked again after the failure. If access is no longer current, the exception is
        // dropped without touching error.
        if (isCurrentSupportAccess(
                alive,
                api,
                user,
                supportRoleGeneration,
                supportEndpoint,
            )
        ) {
            // An exception with no message still shows this fallback text.
            error.value = cause.message ?: "Support access could not be refreshed."
        }
    }
}
