/*
 * Renders the body of a scrollable support-request sheet. All of its content comes from Compose
 * state holders that are passed into the constructor and shared with the loader functions and the
 * request cards. Refresh and Load more launch loader coroutines on the given scope and pass the
 * same state objects, so whatever the loaders write recomposes this view. While busy is true,
 * every button is disabled, Close included.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.SupportMediaRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every MutableState belongs to the caller, so reads here re-run
 * whenever loaders or cards write to them, while alive, generation and endpoint are only
 * forwarded.
 */
internal class SupportAccessSheetContent(private val scope: CoroutineScope, private val alive: AtomicBoolean, private val api: Api, private val user: String, private val generation: Long, private val endpoint: String, private val revision: MutableLongState, private val pages: MutableIntState, private val items: MutableState<List<SupportMediaRequest>>, private val next: MutableState<String?>, private val choosing: MutableState<SupportMediaRequest?>, private val selected: MutableState<Asset?>, private val error: MutableState<String?>, private val onClose: () -> Unit, private val busy: MutableState<Boolean>, private val assets: MutableState<List<Asset>>, private val assetCursor: MutableState<String?>, private val loading: MutableState<Boolean>, private val space: String) {
    @Composable
    operator fun invoke(modalSheetScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Support preview access", style = MaterialTheme.typography.headlineSmall)
            Text("Requests from Acme Support appear here. Choose one memory from your own family space. The support person handling that case can view its playback preview for 24 hours. Originals remain private.")
            OutlinedButton(
                onClick = { scope.launch { loadRequests(alive, api, user, generation, endpoint, revision, pages, items, next, choosing, selected, error) } },
                enabled = !busy.value
            ) {
                Text("Refresh")
            }
            // Copied into a local because a MutableState property cannot be smart-cast, and both
            // the null check and the Text need the same value.
            val message = error.value
            if (message != null) {
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // Can show together with the error text above, for example when a load fails while the
            // list is empty.
            if (items.value.isEmpty()) {
                Text("No support requests.")
            }
            // Each card also receives the writable list, cursor, selection and busy state, so
            // actions inside a card can change what this sheet shows.
            for (request in items.value) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    SupportRequestCard(request, choosing, selected, assets, assetCursor, loading, scope, alive, api, user, generation, endpoint, space, error, busy, revision, pages, items, next)
                }
            }
            // The button appears only while the cursor is non-null, so once a load leaves next
            // null, Load more disappears.
            if (next.value != null) {
                OutlinedButton(
                    onClick = { scope.launch { loadNextPage(alive, api, user, generation, endpoint, revision, pages, items, next, choosing, selected, error) } },
                    enabled = !busy.value
                ) {
                    Text("Load more")
                }
            }
            // Disabled while busy, so this button cannot close the sheet during an operation.
            OutlinedButton(onClick = onClose, enabled = !busy.value) {
                Text("Close")
            }
            // Adds extra blank space below the last button, on top of the 12dp item spacing.
            Spacer(Modifier.height(20.dp))
        }
    }
}
