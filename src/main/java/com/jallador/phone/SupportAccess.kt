/*
 * Shows a signed-in user's support media requests in a bottom sheet and lets them deny a request
 * or answer it by granting one ready asset from a space. All state lives in Compose, keyed by
 * user. refresh fills it by re-reading every page loaded so far from me/support-media. load pages
 * assets into the picker dialog, and decide posts the answer and then reloads. Every coroutine
 * re-checks current() after each network call. A revision counter, bumped by refresh, decide and
 * disposal, lets only the newest refresh publish its list. supportDate separately turns an
 * ISO-8601 instant into a localized date-time.
 */
package com.jallador.phone

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.AssetPage
import com.jallador.core.SupportMediaPage
import com.jallador.core.SupportMediaRequest
import com.jallador.core.j
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Parses the value as an ISO-8601 instant, moves it to the device's time zone and formats it in
 * the locale's medium style; any parse or format failure yields the fixed text "Unknown time"
 * instead of throwing.
 */
internal fun supportDate(value: String): String = runCatching {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
}.getOrDefault("Unknown time")

@OptIn(ExperimentalMaterial3Api::class) @Composable
fun SupportAccess(api: Api, user: String, space: String, onClose: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Generation and base URL are captured once per user, and current() compares against these
    // snapshots, so a re-login or server switch under the same user id still invalidates work
    // started earlier.
    val generation = remember(user) { api.accountGeneration }
    val endpoint = remember(user) { api.baseUrl }
    // Set to false in onDispose so that coroutines still running after the sheet leaves
    // composition stop writing state.
    val alive = remember(user) { AtomicBoolean(true) }
    var requests by remember(user) { mutableStateOf<List<SupportMediaRequest>>(emptyList()) }
    var cursor by remember(user) { mutableStateOf<String?>(null) }
    var busy by remember(user) { mutableStateOf(false) }
    var choosing by remember(user) { mutableStateOf<SupportMediaRequest?>(null) }
    var allow by remember(user) { mutableStateOf<Asset?>(null) }
    var assets by remember(user) { mutableStateOf<List<Asset>>(emptyList()) }
    var assetCursor by remember(user) { mutableStateOf<String?>(null) }
    var loadingAssets by remember(user) { mutableStateOf(false) }
    var error by remember(user) { mutableStateOf<String?>(null) }
    // Number of request pages the list covers; refresh re-fetches this many from the first page,
    // so a reload never shrinks what is already shown.
    var loadedPages by remember(user) { mutableIntStateOf(1) }
    // Bumped by each refresh, each decide and disposal; a refresh publishes only when the value it
    // captured is still the latest.
    var revision by remember(user) { mutableLongStateOf(0L) }

    // Results only apply while the same account, generation and server are still signed in.
    fun current(): Boolean =
        alive.get() && api.session?.user?.id == user && api.accountGeneration == generation && api.baseUrl == endpoint

    // Reloads every page shown so far; a newer revision discards this result.
    suspend fun refresh(more: Boolean = false) {
        // Throws IllegalStateException, which every caller catches as an ordinary Exception and
        // shows as the error text.
        check(current()) { "The sign-in account changed." }
        revision += 1
        val version = revision
        // Example: with two pages loaded, a plain refresh fetches 2 pages and more=true fetches 3.
        val depth = loadedPages + if (more) 1 else 0
        val all = mutableListOf<SupportMediaRequest>()
        var pageCursor: String? = null
        for (i in 0 until depth) {
            // Once a page reports no next cursor, later iterations are skipped, since a null
            // cursor would request the first page again.
            if (i != 0 && pageCursor == null) continue
            val page = api.json.decodeFromJsonElement<SupportMediaPage>(
                api.raw("me/support-media" + (pageCursor?.let { "?cursor=" + Uri.encode(it) } ?: ""), "GET", null, false)
            )
            // Checked after every page so a cancelled or switched-account reload stops before
            // requesting the next one.
            currentCoroutineContext().ensureActive()
            check(current()) { "The sign-in account changed." }
            all += page.items
            pageCursor = page.nextCursor
        }
        // If an interleaved refresh or decide has bumped revision, this older snapshot is dropped
        // rather than overwriting newer data.
        if (current() && version == revision) {
            requests = all
            // The last fetched page's next cursor drives the Load more button; null hides it.
            cursor = pageCursor
            if (more) loadedPages += 1
            // If the request open in the picker dialog is no longer pending on the server, the
            // dialog closes and its selection is cleared.
            choosing?.let { request ->
                if (all.any { it.id == request.id && it.state != "pending" }) {
                    choosing = null
                    allow = null
                }
            }
        }
    }

    // Fetches assets of the space for the picker: more=false replaces the list with the first
    // page, and more=true appends the next page, skipping ids already present. A call made while a
    // load is running is ignored.
    fun load(more: Boolean = false) {
        if (loadingAssets) return
        loadingAssets = true
        scope.launch {
            try {
                check(current())
                val path = "assets?spaceId=" + space +
                    if (more && assetCursor != null) "&cursor=" + Uri.encode(assetCursor) else ""
                val page = api.json.decodeFromJsonElement<AssetPage>(api.raw(path, "GET", null, false))
                currentCoroutineContext().ensureActive()
                if (current()) {
                    // Dedup compares against the list as it was before this page; existing ids a,b
                    // plus page b,c gives a,b,c.
                    assets = if (more) assets + page.items.filter { item -> assets.none { it.id == item.id } } else page.items
                    assetCursor = page.nextCursor
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) error = e.message
            } finally {
                // The flag is cleared only while the same session is still current.
                if (current()) loadingAssets = false
            }
        }
    }

    // Posts the user's decision on one request, then reloads the request list. busy keeps it to
    // one decision at a time. Bumping revision first makes any in-flight refresh discard its
    // result, so the list cannot fall back to pre-decision state.
    fun decide(item: SupportMediaRequest, decision: String, asset: String? = null) {
        if (busy || !current()) return
        busy = true
        revision += 1
        error = null
        scope.launch {
            try {
                // The body is {decision}, or {decision, assetId} when an asset was chosen.
                val body = JsonObject(buildMap<String, JsonElement> {
                    put("decision", j(decision))
                    if (asset != null) put("assetId", j(asset))
                })
                val result = api.json.decodeFromJsonElement<SupportMediaRequest>(
                    api.raw("me/support-media/${item.id}", "POST", body, false)
                )
                currentCoroutineContext().ensureActive()
                check(current()) { "The sign-in account changed." }
                // The reload runs before the allow check so the list shows the server's state even
                // when the grant did not take effect.
                refresh()
                if (decision == "allow") {
                    // An allow that the server answered with any state other than granted is
                    // reported as expired and leaves the dialog open.
                    check(result.state == "granted") { "This request expired. Refresh support access." }
                    choosing = null
                    allow = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) {
                    // Best-effort reload; its own failure is swallowed so the original error
                    // message is the one shown.
                    runCatching { refresh() }
                    error = e.message
                }
            } finally {
                if (current()) busy = false
            }
        }
    }

    // Runs when the user changes or the sheet leaves composition. It marks this user's work as
    // dead and invalidates pending refreshes.
    DisposableEffect(user) { onDispose { alive.set(false); revision += 1 } }
    LaunchedEffect(user, lifecycle) {
        // Reloads each time the lifecycle reaches STARTED, so returning to the app refreshes the
        // list; the block is cancelled when the lifecycle drops below STARTED.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                refresh()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so lifecycle stops and disposal are not shown as
                // errors.
                throw e
            } catch (e: Exception) {
                if (current()) error = e.message
            }
        }
    }
    // Dismissal is ignored while a decision is in flight.
    ModalBottomSheet(onDismissRequest = { if (!busy) onClose() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Support preview requests", style = MaterialTheme.typography.titleLarge)
            if (requests.isEmpty()) Text("No support requests.")
            requests.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the first 8 characters of the request id are shown.
                    Text("Case ${item.id.take(8)} · ${item.reason}")
                    Text(item.state, style = MaterialTheme.typography.bodySmall)
                    if (item.state == "pending") Row {
                        // Opens the picker for this request, clears any previous choice and
                        // reloads the first asset page.
                        TextButton({ choosing = item; allow = null; load() }, enabled = !busy) { Text("Choose memory") }
                        TextButton({ decide(item, "deny") }, enabled = !busy) { Text("Deny") }
                    }
                }
            }
            // Shown while the server reports another page; it fetches one page beyond those
            // already covered.
            if (cursor != null) TextButton({
                scope.launch {
                    try {
                        refresh(more = true)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (current()) error = e.message
                    }
                }
            }, enabled = !busy) { Text("Load more") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClose, enabled = !busy) { Text("Close") }
        }
    }
    // Picker dialog for the request held in choosing. It closes when that is set to null by
    // Cancel, a successful allow or a refresh showing the request is settled.
    choosing?.let { request ->
        AlertDialog(onDismissRequest = { if (!busy) { choosing = null; allow = null } }, confirmButton = {
            TextButton({ allow?.let { decide(request, "allow", it.id) } }, enabled = allow != null && !busy && !loadingAssets) { Text("Allow") }
        }, dismissButton = { TextButton({ choosing = null; allow = null }, enabled = !busy) { Text("Cancel") } },
        title = { Text("Share a memory with support") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Case ${request.id.take(8)} · ${request.reason}")
                Text("Select one ready memory from your own family space. Share its playback preview for 24 hours with the support person assigned to this case. Revoke future access from Support preview access.")
                // Only assets in state ready are offered; tapping either the row or its radio
                // button selects the asset.
                assets.filter { it.state == "ready" }.forEach { asset ->
                    Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { allow = asset }, verticalAlignment = Alignment.Top) {
                        RadioButton(allow?.id == asset.id, { allow = asset }, enabled = !busy)
                        CloudPhoto(api, asset, Modifier.size(54.dp)); Spacer(Modifier.width(8.dp))
                        // The caption falls back to the asset kind when empty.
                        Column { Text(asset.filename); Text(asset.caption.ifEmpty { asset.kind }, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (loadingAssets) CircularProgressIndicator()
                if (assets.isEmpty() && !loadingAssets) Text("No ready memories in your own family space.")
                // Appends the next asset page; disabled while a load or a decision is running.
                if (assetCursor != null) TextButton({ load(more = true) }, enabled = !loadingAssets && !busy) { Text("Load more") }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                allow?.let { Text("Selected: ${it.filename}") }
            }
        })
    }
}
