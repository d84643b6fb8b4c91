/*
 * Shows a full-screen dialog that lists a space's stored originals page by page and lets the user
 * refresh, load more, toggle keep-on-downgrade, retry, delete, or save a verified copy of each
 * one. Every network action goes through runOperation, which runs one operation at a time on a
 * fresh Api. It cancels that Api's calls when the operation ends and reports errors only while the
 * screen, signed-in user, account generation and base URL are unchanged. Saving asks for a
 * download ticket, streams the file into a new random folder while hashing it with SHA-256, checks
 * the size and digest, and deletes the folder on any failure. The saved file is then handed to
 * activity.openFile. Disposing the screen marks it dead, deletes its folder and cancels the
 * running operation.
 */
package com.jallador.phone

import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.MediaURL
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalDownload
import com.jallador.core.StoredOriginalPage
import com.jallador.core.StoredOriginalStatus
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.core.prettyBytes
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.Request

/**
 * The result of a save: the verified file, plus the server's matchesUpload flag, which chooses the
 * wording shown to the user.
 */
private data class RecoveredStoredFile(val file: File, val matchesUpload: Boolean)

/**
 * Key that keeps originals from different sources apart even when they share an id; for example,
 * source "upload" and id "42" give "upload:42". It is used for de-duplication and as the lazy list
 * key.
 */
private fun StoredOriginal.identity() = "$source:$id"

/**
 * Base API path for one original. The download, original-url and retry endpoints and the keep and
 * delete requests all build on it.
 */
private fun storedPath(space: String, item: StoredOriginal) =
    "spaces/$space/originals/${item.source}/${item.id}"

/**
 * Streams the ticket's URL into target and returns target only if the byte count equals
 * ticket.bytes and the lowercase hex SHA-256 equals ticket.checksum. It is a CoroutineScope
 * extension so it can launch the watcher as a child, and callers wrap it in coroutineScope. On
 * failure the partial target is left behind for the caller to delete.
 */
private suspend fun CoroutineScope.downloadOriginal(api: Api, ticket: StoredOriginalDownload, target: File): File {
    val call = api.http.newCall(Request.Builder().url(api.mediaUrl(ticket.url)).build())
    // Cancel the blocking HTTP call when this scope is cancelled; blocking Java I/O does not observe coroutine cancellation.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        // Starting UNDISPATCHED makes the watcher suspend in awaitCancellation before
        // call.execute() runs, so a cancellation can never slip past it.
        try {
            awaitCancellation()
        } catch (cancellation: Throwable) {
            call.cancel()
            // Rethrowing keeps the watcher's cancellation normal after the HTTP call has been
            // cancelled.
            throw cancellation
        }
    }
    // The finally block cancels the watcher on success too; otherwise the enclosing coroutineScope
    // would wait on it forever. On success this also calls call.cancel() on a call whose response
    // is already closed.
    return try {
        var total = 0L
        val digest = MessageDigest.getInstance("SHA-256")
        // use closes the response on every path, including the error() throws inside it.
        val download = call.execute().use { response ->
            if (response.code != 200) error("The original could not be downloaded. Try again.")
            requireNotNull(response.body).byteStream().use { input -> target.outputStream().use { output ->
                val block = ByteArray(1_048_576)
                while (true) {
                    // Checks for cancellation between reads, because input.read itself blocks and
                    // ignores coroutine cancellation.
                    ensureActive()
                    val read = input.read(block)
                    if (read < 0) break
                    total += read
                    // Fails as soon as the stream passes the declared size, so an oversized body
                    // is never written in full. With ticket.bytes 1000 and two reads of 600, the
                    // second read makes total 1200 and throws after only 600 bytes have been
                    // written.
                    if (total > ticket.bytes) error("Original verification failed. Download it again.")
                    digest.update(block, 0, read)
                    output.write(block, 0, read)
                }
            } }
            // After end of stream, a short body fails the size test. Each digest byte is formatted
            // as %02x, giving 64 lowercase hex characters, the same format recoverStoredFile
            // requires of the checksum.
            if (total != ticket.bytes || digest.digest().joinToString("") { "%02x".format(it) } != ticket.checksum) error("Original verification failed. Download it again.")
            target
        }
        // A cancellation that arrives after the last read still fails the call instead of
        // returning the file.
        ensureActive()
        download
    } finally { watcher.cancel() }
}

/**
 * Fetches the original-url endpoint and decodes it as MediaURL. Before and after the request it
 * checks that the coroutine is active and that the signed-in user and account generation are still
 * the ones the caller captured.
 */
private suspend fun storedTicket(
    api: Api,
    user: String,
    generation: Long,
    space: String,
    item: StoredOriginal,
): MediaURL {
    coroutineContext.ensureActive()
    // check throws IllegalStateException, so runOperation shows this message to the user.
    check(api.session?.user?.id == user && api.accountGeneration == generation) {
        "The sign-in account changed."
    }
    val ticket = api.json.decodeFromJsonElement<MediaURL>(api.raw("${storedPath(space, item)}/original-url"))
    coroutineContext.ensureActive()
    check(api.session?.user?.id == user && api.accountGeneration == generation) {
        "The sign-in account changed."
    }
    return ticket
}

/**
 * Gets a download ticket for one original, validates it, and downloads the file into a new random
 * subfolder of root. It then re-checks the original-url ticket before returning the file with the
 * server's matchesUpload flag. Any failure removes the subfolder and rethrows.
 */
private suspend fun recoverStoredFile(
    api: Api,
    user: String,
    generation: Long,
    space: String,
    item: StoredOriginal,
    root: File,
): RecoveredStoredFile {
    coroutineContext.ensureActive()
    check(api.session?.user?.id == user && api.accountGeneration == generation) {
        "The sign-in account changed."
    }
    val access = api.json.decodeFromJsonElement<StoredOriginalDownload>(
        api.raw("${storedPath(space, item)}/download"),
    )
    // The account is checked again after the request, because the sign-in can change while the
    // call is in flight.
    coroutineContext.ensureActive()
    check(api.session?.user?.id == user && api.accountGeneration == generation) {
        "The sign-in account changed."
    }
    // Rejects empty originals, originals over 500,000,000 bytes, and checksums that are not 64
    // lowercase hex digits, all before any folder is created.
    check(
        access.bytes in 1L..500_000_000L &&
            access.checksum.matches(Regex("[0-9a-f]{64}")),
    ) { "This original could not be verified. Refresh and try again." }
    // A fresh UUID folder per save keeps file names from colliding. Deleting this folder removes
    // exactly this save.
    val directory = File(root, UUID.randomUUID().toString())
    try {
        val file = withContext(Dispatchers.IO) {
            // mkdirs returns false if the folder already exists or cannot be made; with a new UUID
            // name, the only expected failure is that it could not be made.
            check(directory.mkdirs()) { "Could not create the download folder." }
            // Keeps only the last path segment for either separator, so the file stays inside
            // directory; for example, "a/b\\c.jpg" becomes "c.jpg".
            val name = item.filename.substringAfterLast('/').substringAfterLast('\\')
            // Removes control characters and falls back to "original" when nothing is left.
            val base = name.filter { !it.isISOControl() }.ifEmpty { "original" }
            // The extension is kept only when it is non-empty and under 20 UTF-8 bytes.
            // "photo.jpg" gives ".jpg", while "photo" and "photo." give none.
            val extension = base.substringAfterLast('.', missingDelimiterValue = "")
                .takeIf { it.isNotEmpty() && it.encodeToByteArray().size < 20 }
                ?.let { ".$it" }
                .orEmpty()
            // Trimming removes characters from the stem only, so the extension survives even a
            // very long name.
            var stem = base
            if (extension.isNotEmpty()) stem = stem.dropLast(extension.length)
            // Keep the whole file name within 220 UTF-8 bytes.
            while ((stem + extension).encodeToByteArray().size > 220) stem = stem.dropLast(1)
            // Stems that would name nothing or a parent folder are replaced; for example,
            // ".hidden" leaves an empty stem and becomes "original.hidden".
            if (stem in listOf("", ".", "..")) stem = "original"
            val target = File(directory, "$stem$extension")
            // coroutineScope gives downloadOriginal a scope for its watcher and waits for the
            // download to finish.
            coroutineScope {
                downloadOriginal(api, access, target)
                target
            }
        }
        // Re-check the original's ticket before the file is handed over.
        storedTicket(api, user, generation, space, item)
        return RecoveredStoredFile(file, access.matchesUpload)
    } catch (e: Exception) {
        withContext(NonCancellable + Dispatchers.IO) {
            directory.deleteRecursively()
        }
        throw e
    }
}

/**
 * Full-screen manager for one space's stored originals. The user, account generation and base URL
 * captured at first composition decide whether results from running operations are still applied.
 */
@Composable
fun StoredOriginals(
    activity: MainActivity,
    api: Api,
    user: String,
    space: String,
    onChange: () -> Unit,
    onClose: () -> Unit,
) {
    // At font scale 1.3 or above, the header uses icon buttons and each row stacks its actions.
    val compactActions = LocalDensity.current.fontScale >= 1.3f
    // Captured once, so current() can notice a sign-in or server change made elsewhere while the
    // dialog is open.
    val generation = remember { api.accountGeneration }
    val endpoint = remember { api.baseUrl }
    val scope = rememberCoroutineScope()
    // An AtomicBoolean, so coroutines, and openFile through alive::get, can still read it after
    // the composable has been disposed.
    val alive = remember { AtomicBoolean(true) }
    var page by remember { mutableStateOf<StoredOriginalPage?>(null) }
    var originals by remember { mutableStateOf(emptyList<StoredOriginal>()) }
    // Counts the pages shown, so a full refresh reloads the same number of pages.
    var loadedPages by remember { mutableIntStateOf(1) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<StoredOriginal?>(null) }
    // The parent of the saved file is the random folder made by recoverStoredFile, so deleting the
    // parent removes only that save.
    var saved by remember { mutableStateOf<Pair<StoredOriginal, File>?>(null) }
    var savedMatchesUpload by remember { mutableStateOf(true) }
    var operation by remember { mutableStateOf<OriginalOperation?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // A separate random folder for each instance of the screen, under the user and space, deleted
    // on dispose.
    val folder = remember {
        File(activity.filesDir, "exports/storage-originals/$user/$space/${UUID.randomUUID()}")
            .also { it.mkdirs() }
    }
    fun prettyBytes(value: Long): String =
        Formatter.formatShortFileSize(activity, value)
    // True only while the screen is alive and the user, generation and base URL all match the
    // captured values.
    fun current() = alive.get() &&
        api.session?.user?.id == user &&
        api.accountGeneration == generation &&
        api.baseUrl == endpoint
    // Deletes the saved copy's folder and resets the match flag to its default of true.
    fun clearSaved() {
        saved?.second?.parentFile?.deleteRecursively()
        saved = null
        savedMatchesUpload = true
    }
    DisposableEffect(Unit) {
        onDispose {
            // alive is set false first, so operations that are still finishing see current() fail
            // and do not write error or notice.
            alive.set(false)
            folder.deleteRecursively()
            operation?.cancel()
        }
    }
    // Reads one page, from the start or from a cursor, and rejects it if the account changed or
    // the page belongs to another space.
    suspend fun readPage(requests: Api, cursor: String? = null): StoredOriginalPage {
        check(current()) { "The sign-in account changed." }
        // The cursor is URL-encoded, so its characters cannot alter the query string.
        val suffix = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
        val candidate = requests.freshOriginalPage(
            user,
            generation,
            endpoint,
            "spaces/$space/originals$suffix",
        )
        coroutineContext.ensureActive()
        // The check runs after the request as well, because the account or the page's space may no
        // longer match.
        check(current() && candidate.spaceId == space) {
            "The family changed. Refresh stored originals."
        }
        // A page pointing back at its own cursor would loop forever.
        check(cursor == null || candidate.nextCursor != cursor) {
            "Refresh stored originals and try again."
        }
        return candidate
    }

    // With more, appends the next page. Without it, reloads from the first page through as many
    // pages as were shown and replaces the list.
    suspend fun refresh(requests: Api, more: Boolean = false) {
        if (more) {
            // Does nothing when there is no next cursor.
            val cursor = page?.nextCursor ?: return
            val candidate = readPage(requests, cursor)
            // distinctBy keeps the first occurrence, so an item repeated on a later page keeps its
            // earlier position.
            originals = (originals + candidate.items).distinctBy { it.identity() }
            page = candidate
            loadedPages += 1
            return
        }
        // Reload as many pages as were already shown.
        val wanted = loadedPages
        // Tracks the cursors followed, so a cycle fails. For example, with three pages wanted, a
        // third cursor that repeats the second one fails the check.
        val seen = mutableSetOf<String>()
        var candidate = readPage(requests)
        val accumulated = candidate.items.toMutableList()
        repeat(wanted - 1) {
            // return@repeat skips only this iteration, so once nextCursor is null every remaining
            // iteration does nothing.
            val cursor = candidate.nextCursor ?: return@repeat
            check(seen.add(cursor)) { "Refresh stored originals and try again." }
            candidate = readPage(requests, cursor)
            accumulated += candidate.items
        }
        originals = accumulated.distinctBy { it.identity() }
        page = candidate
    }
    // Starts block as the single tracked operation and sets busy until it ends. mutates only
    // chooses the notice wording if the user stops it.
    fun runOperation(
        mutates: Boolean = false,
        block: suspend (Api) -> Unit,
    ) {
        // While one operation runs, further taps are ignored rather than queued.
        if (busy) return
        busy = true
        error = null
        notice = null
        val tracked = OriginalOperation(mutates)
        operation = tracked
        tracked.job = scope.launch {
            try {
                check(current()) { "The sign-in account changed." }
                // A fresh Api for each operation, so close() can cancel all of its calls without
                // touching the shared api.
                val requests = Api(activity)
                tracked.requests = requests
                block(requests)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are shown only if the screen is still current and this is still the
                // tracked operation; a stopped operation fails silently.
                if (current() && operation === tracked) {
                    // Messages from ApiException and IllegalStateException, which includes every
                    // check and error here, are shown as they are. Any other exception gets the
                    // generic connection text.
                    error = if (e is ApiException || e is IllegalStateException) e.message
                    else "Check your connection and try again."
                }
            } finally {
                tracked.close()
                // The identity check stops a stopped operation that finishes late from clearing
                // the busy state of a newer operation.
                if (operation === tracked) {
                    operation = null
                    busy = false
                }
            }
        }
    }
    fun stop() {
        val active = operation ?: return
        // operation is cleared before cancelling, so the job's catch and finally see that it is no
        // longer tracked.
        operation = null
        active.cancel()
        busy = false
        notice = if (active.mutates) {
            "Action stopped. Changes already sent may still apply; refresh originals to check."
        } else {
            "Action stopped. Refresh originals or try again when you're ready."
        }
    }
    // keep sends PATCH with the flipped keepOnDowngrade flag as the body, delete sends DELETE, and
    // any other action sends a bodyless POST. Only "retry" adds /retry to the path.
    fun action(item: StoredOriginal, action: String) {
        runOperation(mutates = true) { requests ->
            val method = when (action) {
                "keep" -> "PATCH"
                "delete" -> "DELETE"
                else -> "POST"
            }
            val path = "${storedPath(space, item)}${if (action == "retry") "/retry" else ""}"
            requests.raw(
                path,
                method,
                objectOf("keepOnDowngrade" to j(!item.keepOnDowngrade)).takeIf { action == "keep" },
                expectedUserId = user,
                expectedGeneration = generation,
            )
            // After the mutation, the screen must still be current before local state is touched.
            coroutineContext.ensureActive()
            check(current()) { "The sign-in account changed." }
            // The saved copy is discarded because the original may have changed. Refreshing
            // reloads the pages already shown, and onChange runs only after both succeed.
            clearSaved()
            refresh(requests)
            onChange()
        }
    }
    // The first load runs once, when the dialog enters composition.
    LaunchedEffect(Unit) {
        runOperation { requests -> refresh(requests) }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Snapshot of the last page, used for the list's status and header.
            val details = page
            Column {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Stored originals",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (compactActions) {
                        FilledIconButton(
                            onClick = { runOperation { requests -> refresh(requests) } },
                            Modifier
                                .size(48.dp)
                                .semantics { contentDescription = "Refresh stored originals" },
                            enabled = !busy,
                        ) { Icon(Icons.Default.Refresh, null) }
                    } else {
                        TextButton(
                            { runOperation { requests -> refresh(requests) } },
                            enabled = !busy,
                        ) { Text("Refresh") }
                    }
                    if (compactActions) {
                        IconButton(
                            onClose,
                            Modifier
                                .size(48.dp)
                                .semantics { contentDescription = "Close stored originals" },
                        ) { Icon(Icons.Default.Close, null) }
                    } else {
                        TextButton(onClose) { Text("Close") }
                    }
                }
                Surface(
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Text(
                        "Keep exact uploads here until you choose to delete or pause them.",
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                error?.let {
                    Text(
                        it,
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .semantics(mergeDescendants = true) {},
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                notice?.let {
                    Text(
                        it,
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                    OutlinedButton({ notice = null }, Modifier.padding(horizontal = 12.dp)) {
                        Text("Dismiss")
                    }
                }
                saved?.let { (item, file) ->
                    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (savedMatchesUpload) {
                                    "Original saved to Family Frame downloads; preparing Android's save picker…"
                                } else {
                                    "The file was verified but differs from the uploaded original; preparing the save picker…"
                                },
                                Modifier.weight(1f),
                            )
                            TextButton(::clearSaved) { Text("Dismiss") }
                        }
                    }
                    // The keys restart the effect only for a different file, item or account.
                    // openFile receives alive::get, so it can check whether the screen still
                    // exists.
                    LaunchedEffect(file.absolutePath, item.identity(), user, generation, endpoint, alive) {
                        activity.openFile(
                            file,
                            item.mediaType,
                            user,
                            generation,
                            endpoint,
                            api = api,
                            isCurrent = alive::get,
                        )
                    }
                }
                when {
                    // While busy, the list is replaced by a spinner. Stop appears only while an
                    // operation is tracked.
                    busy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            if (operation != null) {
                                OutlinedButton(
                                    ::stop,
                                    Modifier.padding(top = 12.dp),
                                ) { Text("Stop action") }
                            }
                        }
                    }
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                    ) {
                        when {
                            // Nothing is listed before the first page arrives.
                            details == null -> Unit
                            details.entitled -> Unit
                            originals.isEmpty() -> item { Empty("No stored originals") }
                            else -> {
                                item {
                                    // Used bytes are summed over the loaded originals only, so
                                    // they can be lower while more pages remain.
                                    Details(
                                        details,
                                        originals.sumOf { it.bytes },
                                        storageLimitBytes(activity, api, details),
                                    )
                                }
                                items(originals, key = StoredOriginal::identity) { item ->
                                    StoredOriginalRow(
                                        item,
                                        compactActions,
                                        details.status == StoredOriginalStatus.COMPLETE,
                                        onRetry = { action(item, "retry") },
                                        onKeep = { action(item, "keep") },
                                        onSave = {
                                            runOperation { requests ->
                                                val recovered = recoverStoredFile(
                                                    requests,
                                                    user,
                                                    generation,
                                                    space,
                                                    item,
                                                    folder,
                                                )
                                                // Any earlier saved copy is deleted before the new
                                                // one replaces it.
                                                saved?.second?.parentFile?.deleteRecursively()
                                                saved = item to recovered.file
                                                savedMatchesUpload = recovered.matchesUpload
                                                notice = if (recovered.matchesUpload) {
                                                    "The original was saved under Downloads/Family Frames." +
                                                        " Android's save picker is ready; choose a save location if you want another copy."
                                                } else {
                                                    "The downloaded file was verified but differs from its uploaded original;" +
                                                        " it may be incomplete or damaged."
                                                }
                                            }
                                        },
                                        onDelete = { deleting = item },
                                    )
                                }
                                // More appears only while the last page has a next cursor, and it
                                // appends instead of reloading.
                                if (page?.nextCursor != null) item {
                                    TextButton(
                                        { runOperation { requests -> refresh(requests, more = true) } },
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 8.dp),
                                        enabled = !busy,
                                    ) { Text("More") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirmation dialog for deleting an original.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = {
                Text("Delete original?")
            },
            text = {
                Text(
                    "This removes the stored original. The visible photo remains, and storage " +
                        "is released only when the empty folder is confirmed.",
                )
            },
            confirmButton = {
                Button(
                    {
                        // deleting is cleared before the action starts, so the dialog closes even
                        // if the action is ignored because another one is busy.
                        val selected = item
                        deleting = null
                        action(selected, "delete")
                    },
                ) { Text("Delete original") }
            },
            dismissButton = {
                TextButton({ deleting = null }) {
                    Text("Keep original")
                }
            },
        )
    }
}

/** One running operation of the screen: its job and the Api its requests go through. */
internal class OriginalOperation(val mutates: Boolean) {
    var job: Job? = null
    /**
     * Set inside the job once its Api is built; null before that and after close().
     */
    var requests: Api? = null

    /** Cancels the calls still in flight on the operation's own Api, which blocking reads don't notice. */
    fun close() {
        // Runs in the job's finally block, so calls still blocked in I/O are cancelled however the
        // job ended.
        requests?.http?.dispatcher?.cancelAll()
        requests = null
    }

    /**
     * Closes immediately as well as cancelling the job, because the job's own finally block may
     * run later.
     */
    fun cancel() {
        job?.cancel()
        close()
    }
}

@Composable
private fun Empty(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** What the listed originals take against the plan, and whether the list is complete. */
@Composable
private fun Details(page: StoredOriginalPage, usedBytes: Long, limitBytes: Long?) {
    // With no known limit, only the used amount is shown.
    Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            limitBytes?.let { "${prettyBytes(usedBytes)} of ${prettyBytes(it)} used" } ?: "${prettyBytes(usedBytes)} used",
            style = MaterialTheme.typography.titleMedium,
        )
        // Shown when the server reports that the list is incomplete.
        if (page.status == StoredOriginalStatus.PARTIAL) Text(
            "Some originals are not listed yet. Refresh later to see all of them.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One original with its actions. Keeping on downgrade is offered only while the whole list is
 * known, and only for originals that are settled.
 */
@Composable
private fun StoredOriginalRow(
    item: StoredOriginal,
    compact: Boolean,
    complete: Boolean,
    onRetry: () -> Unit,
    onKeep: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(item.filename.ifEmpty { "Original" }, style = MaterialTheme.typography.titleMedium)
        // "failed" gets a friendlier label; every other state is shown as it is, followed by the
        // size.
        Text((if (item.state == "failed") "Processing failed · original preserved" else item.state) + " · " + prettyBytes(item.bytes))
        if (item.copies > 1) Text("${item.copies} identical uploads share this original")
        // Toggling is allowed only when the whole list is complete and the original is not
        // processing, uploading or trashed; for example, a "failed" original in a complete list
        // can be toggled.
        val keepable = complete && item.state !in listOf("processing", "uploading", "trashed")
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(item.keepOnDowngrade, enabled = keepable, role = Role.Checkbox) { onKeep() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(item.keepOnDowngrade, onCheckedChange = null, enabled = keepable)
            Text("Keep on downgrade")
        }
        val actions: @Composable () -> Unit = {
            TextButton(onSave) { Text("Save") }
            if (item.source == "upload" && item.state == "failed") TextButton(onRetry) { Text("Retry") }
            TextButton(onDelete) { Text("Delete") }
        }
        // Large text stacks the actions so their labels are not cut.
        if (compact) Column { actions() } else Row { actions() }
    }
}

/** The space's plan capacity from the entitlement the app has loaded; null until it is known. */
@Composable
private fun storageLimitBytes(activity: MainActivity, api: Api, page: StoredOriginalPage): Long? {
    // Reads PhoneModel's state from the activity's ViewModelProvider and recomposes when it
    // changes.
    val state by ViewModelProvider(activity)[PhoneModel::class.java].state.collectAsState()
    // The capacity is used only when it is positive and belongs to the same space and signed-in
    // user; otherwise the result is null and Details shows only the used amount.
    return state.entitlement?.capacityBytes
        ?.takeIf { it > 0 && state.spaceId == page.spaceId && state.boot?.user?.id == api.session?.user?.id }
}
