/*
 * Draws a scrollable screen that lists support media requests and lets the user share one asset
 * from their own space with a pending request. The caller owns every state holder. This composable
 * reads them to render, and its buttons pass them to helper functions that run in the supplied
 * scope. Each helper gets the same alive, api, user, generation and endpoint values, which the
 * error path checks with isCurrentDispatch before it reports a failure. Every action button is
 * disabled while busy is true. The asset picker opens only under the request whose id matches
 * choosing.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.SupportMediaRequest

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading each holder's value during composition makes this composable recompose when a holder
 * changes. The only writes here are to choosing, and to error in the load-more path; all other
 * updates come from the helpers it calls.
 */
@Composable
private fun SupportAccessContentAnchor(
    scope: CoroutineScope,
    alive: AtomicBoolean,
    api: Api,
    user: String,
    generation: Long,
    endpoint: String,
    revision: MutableLongState,
    pages: MutableIntState,
    items: MutableState<List<SupportMediaRequest>>,
    next: MutableState<String?>,
    choosing: MutableState<SupportMediaRequest?>,
    selected: MutableState<Asset?>,
    error: MutableState<String?>,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    assets: MutableState<List<Asset>>,
    assetCursor: MutableState<String?>,
    loading: MutableState<Boolean>,
    space: String,
) {
    // rememberScrollState keeps the scroll position across recompositions. This is a plain
    // scrolling Column, not a lazy list, so every request card and every listed asset is composed
    // at once.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Support preview access", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Requests from Larkhaven Support appear here. Choose one memory from your own family " +
                "space. The support person handling that case can view its playback preview for " +
                "24 hours. Originals remain private.",
        )
        // Refresh launches refreshAfterSelection with the request list holders together with
        // choosing and selected. The list and the current choice are therefore handled in one
        // call.
        TextButton(
            onClick = {
                scope.launch {
                    refreshAfterSelection(
                        alive,
                        api,
                        user,
                        generation,
                        endpoint,
                        revision,
                        pages,
                        items,
                        next,
                        choosing,
                        selected,
                        error,
                    )
                }
            },
            enabled = !busy.value,
        ) {
            Text("Refresh requests")
        }
        // A null error renders nothing, so clearing the holder removes the message.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // With an empty list the loop below draws no cards, so this notice is the only request
        // content shown.
        if (items.value.isEmpty()) {
            Text("No support requests.")
        }
        for (request in items.value) {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label and detail come from extension functions on the request. When the
                    // detail is null, the second line is skipped.
                    val caseName = request.supportCaseLabel()
                    val caseDetail = request.redactedSupportCaseDetail()
                    Text(caseName, style = MaterialTheme.typography.titleSmall)
                    caseDetail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text("Expires: ${FrameTime.eventLabel(request.expires_at)}")
                    // The status selects the card body. PENDING offers the picker, GRANTED shows
                    // when access ends, and DECLINED adds nothing. Any other status is printed as
                    // its raw string.
                    when (request.status) {
                        SupportMediaRequest.PENDING -> {
                            // Tapping only stores this request in choosing and starts no load. The
                            // picker then shows whatever assets already holds.
                            TextButton(
                                onClick = { choosing.value = request },
                                enabled = !busy.value,
                            ) { Text("Choose memory to share") }
                            // Matching on id keeps the picker open when a refresh replaces the
                            // request objects with new ones that have the same id. Because
                            // choosing holds a single value, at most one card is expanded.
                            if (choosing.value?.id == request.id) {
                                Text("Choose one of your $space items:")
                                for (asset in assets.value) {
                                    // submitSelectedAsset takes the scope itself, so it is called
                                    // directly rather than inside launch. It receives this
                                    // request, the tapped asset and the holders for both the
                                    // picker and the request list.
                                    TextButton(
                                        onClick = {
                                            submitSelectedAsset(
                                                scope,
                                                alive,
                                                api,
                                                user,
                                                generation,
                                                endpoint,
                                                request,
                                                asset,
                                                assets,
                                                assetCursor,
                                                loading,
                                                choosing,
                                                selected,
                                                error,
                                                busy,
                                                revision,
                                                pages,
                                                items,
                                                next,
                                            )
                                        },
                                        enabled = !busy.value,
                                    ) { Text(asset.displayLabel) }
                                }
                                // The button to load more assets appears only while assetCursor is
                                // non-null. A null cursor hides it.
                                if (assetCursor.value != null) {
                                    TextButton(
                                        onClick = {
                                            loadMoreAssets(
                                                scope,
                                                alive,
                                                api,
                                                user,
                                                generation,
                                                endpoint,
                                                assetCursor,
                                                loading,
                                                assets,
                                            )
                                        },
                                        enabled = !busy.value,
                                    ) { Text("Load more of your $space memories") }
                                }
                                // Clearing choosing collapses the picker, while assets and
                                // assetCursor keep their current contents.
                                TextButton(
                                    onClick = { choosing.value = null },
                                    enabled = !busy.value,
                                ) { Text("Hide memory list") }
                            }
                        }

                        // GRANTED cards show access_expires_at, while every card above shows the
                        // request's own expires_at.
                        SupportMediaRequest.GRANTED -> Text("Shared with support until ${FrameTime.eventLabel(request.access_expires_at)}.")
                        SupportMediaRequest.DECLINED -> {}
                        else -> Text(request.status)
                    }
                }
            }
        }
        // Request paging follows the same rule: the button shows only while next is non-null.
        if (next.value != null) {
            TextButton(
                onClick = {
                    scope.launch {
                        try {
                            // This path calls refreshSupportRequests directly with a trailing true
                            // flag instead of going through refreshAfterSelection.
                            refreshSupportRequests(
                                alive,
                                api,
                                user,
                                generation,
                                endpoint,
                                revision,
                                pages,
                                items,
                                next,
                                choosing,
                                selected,
                                true,
                            )
                        } catch (err: CancellationException) {
                            // The cancellation is rethrown so that cancelling scope ends the
                            // coroutine instead of showing up as an error. On the JVM, the kotlinx
                            // coroutines CancellationException is this same class.
                            throw err
                        } catch (err: Exception) {
                            // Only report the failure while this load is still the active one.
                            if (isCurrentDispatch(alive, api, user, generation, endpoint)) {
                                // A failure from a load that is no longer current is dropped, so
                                // it cannot overwrite the state of a newer load.
                                error.value = err.message
                            }
                        }
                    }
                },
                enabled = !busy.value,
            ) { Text("Load more support requests") }
        }
        // Close is also disabled while busy, so the screen cannot be dismissed while an operation
        // is running.
        TextButton(onClick = onClose, enabled = !busy.value) { Text("Close") }
        // This adds 20dp of space after Close, on top of the Column's own 20dp padding.
        Spacer(Modifier.height(20.dp))
    }
}
