package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.jallador.core.AccountExport
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.GeneratedClient
import com.jallador.core.j
import com.jallador.core.objectOf

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Same id and ready state are not enough. A rebuilt archive with different bytes or checksum does
 * not match the tracked one.
 */
private fun archiveMatches(
    value: AccountExport,
    expected: AccountExport,
    user: String,
): Boolean =
    value.userId == user && value.id == expected.id && value.state == "ready" &&
        value.bytes == expected.bytes && value.checksum == expected.checksum

/** An ISO-8601 instant in the device's time zone and locale; a missing one reads as unknown. */
internal fun String?.formatInstant(): String = this?.let(::supportDate) ?: "Unknown time"

// Checks that the signed-in account has not changed, and then checks that
// the specific archive is still available.
suspend fun authorizeAccountArchive(
    api: Api,
    item: AccountExport,
    user: String,
    generation: Long,
) {
    currentCoroutineContext().ensureActive()
    // This is checked before the request so no lookup is made for an account that is no longer
    // signed in.
    if (api.session?.user?.id != user || api.accountGeneration != generation)
        error("The sign-in account changed.")
    val fresh = GeneratedClient(api).get_me_exports_id(item.id)
    currentCoroutineContext().ensureActive()
    // The request suspends, so the account can change while it runs. It is checked again before
    // the result is trusted.
    if (
        api.session?.user?.id != user ||
        api.accountGeneration != generation
    )
        error("The sign-in account changed.")
    if (!archiveMatches(fresh, item, user))
        error("This archive is no longer available. Prepare a new ZIP.")
}

// Downloads a ZIP file using a temporary link.
// The ZIP file is checked again before saving.
// If anything fails, the temporary folder is removed.
internal suspend fun downloadAccountArchive(
    api: Api, item: AccountExport, root: File, user: String, generation: Long,
): File {
    authorizeAccountArchive(api, item, user, generation)
    // The ticket is fetched only after authorization succeeds. The account is checked again
    // because this call also suspends.
    val ticket = GeneratedClient(api).get_me_exports_id_download(item.id)
    if (api.session?.user?.id != user || api.accountGeneration != generation)
        error("The sign-in account changed.")
    // Each download gets its own random folder, so deleting it on failure never touches another
    // download's file.
    val folder = File(root, UUID.randomUUID().toString())
    return try {
        withContext(Dispatchers.IO) {
            if (!folder.mkdirs()) error("Could not create the download folder.")
            File(folder, "account-archive.zip").also { output ->
                coroutineScope { api.download(ticket, output, item) }
            }
        }.also {
            // The archive can expire or change during a long download. The check is repeated, and
            // a failure here also deletes the downloaded file.
            authorizeAccountArchive(api, item, user, generation)
        }
    } catch (error: Exception) {
        // NonCancellable lets the cleanup finish even when the failure is a cancellation.
        // Rethrowing keeps the cancellation visible to the caller.
        withContext(NonCancellable + Dispatchers.IO) {
            folder.deleteRecursively()
        }
        throw error
    }
}

// Shows the account export screen.
// This screen creates and tracks account ZIP files.
// It also checks that the same account is still signed in.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountExports(activity: MainActivity, api: Api, user: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val generation = api.accountGeneration
    // This is reset per user and generation. It is set to false on dispose, so late coroutines see
    // current() as false and leave state alone.
    val alive = remember(user, generation) { AtomicBoolean(true) }
    fun current(): Boolean = alive.get() &&
        api.session?.user?.id == user && api.accountGeneration == generation
    var items by remember(user) { mutableStateOf(emptyList<AccountExport>()) }
    var busy by remember(user) { mutableStateOf(false) }
    var downloading by remember(user) { mutableStateOf(false) }
    var error by remember(user) { mutableStateOf<String?>(null) }
    var saved by remember(user) { mutableStateOf<File?>(null) }
    var transfer by remember(user) { mutableStateOf<Job?>(null) }
    var activeExport by remember(user) { mutableStateOf<AccountExport?>(null) }
    var savedExport by remember(user) { mutableStateOf<AccountExport?>(null) }
    var authorizing by remember(user) { mutableStateOf(false) }
    var listVersion by remember(user) { mutableLongStateOf(0L) }
    // If a request failed, the app may not know if the server received it.
    // Store that archive id and the states that would confirm the request.
    var uncertain by remember(user) { mutableStateOf<Pair<String, Set<String>>?>(null) }
    // Use one temporary folder for this account.
    // Older folders for the same account are removed.
    val folder = remember(user) {
        // Leftover folders from earlier sessions for this account are deleted when the screen
        // first opens for the user.
        File(activity.filesDir, "exports/account-$user")
            .also { it.deleteRecursively(); it.mkdirs() }
    }
    fun clearSaved() {
        // This deletes the per-download random folder that holds the ZIP, not the account folder.
        saved?.parentFile?.deleteRecursively()
        saved = null
        savedExport = null
    }
    // When the user, account generation or screen changes, stop any
    // running download and remove the temporary folder.
    DisposableEffect(user, generation) {
        onDispose {
            // This is cleared before cancelling, so code still unwinding after the cancel already
            // sees the screen as gone.
            alive.set(false)
            transfer?.cancel()
            folder.deleteRecursively()
        }
    }
    suspend fun refresh() {
        currentCoroutineContext().ensureActive()
        if (!current()) error("The sign-in account changed.")
        // Each refresh takes a new version number. If another refresh or an action bumps
        // listVersion while this one waits, its results are dropped. For example, a poll holds
        // version 4, an action bumps it to 5, and the poll returns without writing items.
        listVersion += 1; val version = listVersion
        val values = GeneratedClient(api).get_me_exports()
        currentCoroutineContext().ensureActive()
        if (!current())
            error("The sign-in account changed.")
        // An entry owned by another user is treated the same as an account change.
        if (!values.all { it.userId == user }) error("The sign-in account changed.")
        if (version != listVersion) return
        val checked = values.toMutableList()
        // Fetch the tracked archives that the list no longer includes.
        (listOfNotNull(activeExport, savedExport)).distinctBy { it.id }
            .filter { tracked -> checked.none { it.id == tracked.id } }
            .forEach { tracked ->
                try { checked += GeneratedClient(api).get_me_exports_id(tracked.id) }
                catch (err: ApiException) { if (err.code != "not_found") throw err }
            }
        currentCoroutineContext().ensureActive()
        if (!current())
            error("The sign-in account changed.")
        if (version != listVersion) return
        // Only the listed archives are shown. The extra fetched ones are used only for matching.
        items = values
        uncertain?.let { state ->
            if (values.any { it.id == state.first && it.state in state.second }) {
                uncertain = null; error = null
            }
        }
        // A running download is cancelled when its archive no longer matches, for example after it
        // expires.
        activeExport?.takeIf { tracked -> checked.none { archiveMatches(it, tracked, user) } }
            ?.let { transfer?.cancel(); activeExport = null; error = "This archive is no longer available. Prepare a new ZIP." }
        savedExport?.takeIf { tracked -> checked.none { archiveMatches(it, tracked, user) } }
            ?.let { clearSaved(); error = "This archive is no longer available. Prepare a new ZIP." }
    }
    // Track archive progress while this screen is open.
    // If the account, expiration, or availability changes,
    // disable the saved or running download.
    // repeatOnLifecycle stops polling until the screen is visible again.
    LaunchedEffect(user) {
        // Polling stops while the screen is not started and restarts from the top when it is
        // started again. A failed poll shows its error and the next one still runs.
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                try { refresh() } catch (err: CancellationException) { throw err } catch (err: Exception) { if (current()) error = err.message }
                delay(5_000)
            }
        }
    }
    // Send one account export request and refresh the list afterward.
    // The request uses the account that was active when the button was tapped.
    // It does not run if the account changed while waiting.
    // If the request fails, show the error and keep track of an unknown result.
    fun action(path: String, method: String = "POST", body: JsonObject = objectOf()) {
        scope.launch {
            // Bumping listVersion makes any poll still in flight discard the list it fetched
            // before this request.
            listVersion += 1; busy = true; error = null; uncertain = null
            try {
                if (!current()) error("The sign-in account changed.")
                api.raw(path, method, body)
                currentCoroutineContext().ensureActive()
                if (!current()) error("The sign-in account changed.")
                // After any successful action, a saved ZIP may no longer match its archive, so it
                // is removed.
                clearSaved()
                refresh()
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                if (current()) {
                    error = err.message
                    // For "me/exports/abc/retry" the parts are [me, exports, abc, retry], so the
                    // size is 4 and the id is parts[2]. A delete path "me/exports/abc" has 3
                    // parts.
                    val pathParts = path.split("/")
                    uncertain = when {
                        // After retry, a failed request may or may not have
                        // started processing.
                        // Refresh this archive before enabling retry again.
                        pathParts.size == 4 && pathParts.last() == "retry" ->
                            pathParts[2] to setOf("queued", "processing", "ready")
                        // After deleting an archive, do not enable deletion again
                        // until this archive reaches a final state.
                        method == "DELETE" && pathParts.size == 3 ->
                            pathParts[2] to setOf("cancelled", "expired")
                        else -> null
                    }
                }
            } finally {
                // If the account changed, this state is discarded anyway, so it is left untouched.
                if (current()) busy = false
            }
        }
    }
    // true skips the partly expanded state, so the sheet opens fully.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Account exports", style = MaterialTheme.typography.headlineSmall)
            Text("Download your family\u2019s originals, albums and account information as a ZIP file. Includes recoverable trash. Other families\u2019 originals are excluded.")
            Text("Archives expire after 24 hours. Preparing continues when you leave this screen.", style = MaterialTheme.typography.bodySmall)
            Button(
                // Send a random request key.
                onClick = { action("me/exports", body = objectOf("requestKey" to UUID.randomUUID().toString().j())) },
                // Disabled while busy, downloading or while an archive is still being prepared.
                enabled = !busy && !downloading && items.none { it.state in setOf("queued", "processing") },
            ) { Text("Prepare account ZIP") }
            TextButton(
                onClick = {
                    scope.launch {
                        try {
                            refresh()
                        } catch (err: CancellationException) {
                            throw err
                        } catch (err: Exception) {
                            if (current()) error = err.message
                        }
                    }
                },
                enabled = !busy,
            ) { Text("Reconcile interrupted export") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("exports.error")) }
            if (downloading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Downloading ZIP…")
                Text("Keep this screen open while downloading. Closing it cancels the download.", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { transfer?.cancel() }) { Text("Cancel") }
            }
            saved?.let { file ->
                Text("ZIP verified and ready to save", modifier = Modifier.testTag("exports.verified"))
                Button(
                    enabled = !authorizing,
                    onClick = {
                        scope.launch {
                            authorizing = true
                            try {
                                val checked = savedExport ?: error("This archive is no longer available. Prepare a new ZIP.")
                                // The verified ZIP may have sat for a while, so the archive is
                                // checked again just before saving.
                                authorizeAccountArchive(api, checked, user, generation)
                                activity.saveZip(file, checked) {}
                            } catch (err: Exception) {
                                // Any other failure removes the saved ZIP, because it can no
                                // longer be trusted.
                                if (err is CancellationException) throw err
                                if (current()) {
                                    error = err.message
                                    clearSaved()
                                }
                            } finally {
                                if (current()) authorizing = false
                            }
                        }
                    },
                ) { Text("Save to device…") }
            }
            items.forEach { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.archive.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            Text(item.state, modifier = Modifier.testTag("exports.state.${item.id}"))
                        }
                        // For example, 40 attempted and 2 skipped out of 50 shows as "42/50
                        // files".
                        Text("${item.phase} · ${item.assets.attempted + item.assets.skipped}/${item.assets.total} files")
                        // progressPercent runs from 0 to 100, so 75 becomes 0.75.
                        LinearProgressIndicator(progress = { item.progressPercent / 100f }, Modifier.fillMaxWidth())
                        if (item.state == "failed") Text(item.error.message, color = MaterialTheme.colorScheme.error)
                        if (item.state == "ready" && item.bytes != null) {
                            Text("Expires ${item.expiresAt.formatInstant()}")
                            Text("ZIP verified", modifier = Modifier.testTag("exports.verified.${item.id}"))
                            Button(
                                enabled = !downloading && !busy,
                                onClick = {
                                    scope.launch {
                                        downloading = true; error = null; clearSaved()
                                        try {
                                            activeExport = item
                                            // The new Job has no parent, so transfer?.cancel()
                                            // stops only the download. The launching coroutine
                                            // gets a CancellationException from await and still
                                            // reaches its finally block.
                                            val job = CoroutineScope(currentCoroutineContext() + Job()).async {
                                                downloadAccountArchive(api, item, folder, user, generation)
                                            }
                                            transfer = job
                                            val archive = job.await()
                                            currentCoroutineContext().ensureActive()
                                            if (!current())
                                                error("The sign-in account changed.")
                                            authorizeAccountArchive(api, item, user, generation)
                                            savedExport = item
                                            saved = archive
                                        } catch (err: Exception) {
                                            // Cancellation from the Cancel button or from leaving
                                            // the screen is not shown as an error.
                                            if (err !is CancellationException) error = err.message
                                        } finally {
                                            // This is true when transfer is null or its job was
                                            // cancelled or failed. The list is then refreshed so
                                            // the archive state matches the server. A successful
                                            // download skips this refresh. A failed refresh keeps
                                            // the download's error and still resets the state below.
                                            if (transfer?.isCancelled != false) try {
                                                currentCoroutineContext().ensureActive()
                                                if (!current())
                                                    error("The sign-in account changed.")
                                                refresh()
                                            } catch (err: Exception) {
                                                if (err !is CancellationException && current()) error = error ?: err.message
                                            }
                                            activeExport = null
                                            transfer = null
                                            downloading = false
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().testTag("exports.download.${item.id}"),
                            ) { Text("Download ZIP") }
                        }
                        TextButton(
                            // Enable this action only after the app knows the
                            // current state.
                            enabled = !downloading && !busy &&
                                (uncertain?.let { it.first != item.id } ?: true) &&
                                item.state in when (item.phase) {
                                    "preparing", "archiving" -> setOf("queued", "processing")
                                    "ready" -> setOf("ready")
                                    "failed" -> setOf("expired")
                                    else -> emptySet()
                                },
                            onClick = { action("me/exports/${item.id}", "DELETE") },
                        ) { Text("Cancel / delete export") }
                        // Retry stays disabled while a retry or delete result for this archive is
                        // still unknown.
                        TextButton(
                            enabled = !downloading && !busy &&
                                item.mayRetry && uncertain?.first != item.id,
                            onClick = { action("me/exports/${item.id}/retry") },
                        ) { Text("Retry export") }
                    }
                }
            }
            TextButton(onClick = onClose) { Text("Close") }
            Spacer(Modifier.height(32.dp))
        }
    }
}
