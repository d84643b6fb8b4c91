/*
 * Renders the body of one account export card in Compose. It shows a capitalized state title, a
 * progress bar and file count while the export is queued or processing, the size, a localized
 * expiry time, and buttons that depend on the state. The class keeps no state of its own: it holds
 * the screen's shared state holders and hands them on. Retry and delete both go through
 * accountAction with a path under me/exports/{id}. Saving a ready export launches downloadExport
 * in the given scope and stores its Job in downloadJob. Every button here is disabled while busy
 * or downloading is true.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jallador.core.AccountExport
import com.jallador.core.Api
import com.jallador.core.prettyBytes
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Carries the screen's shared state holders and the generation, user and folder values it was
 * built with. Drawing reads only item, busy and downloading; the other fields are passed unchanged
 * into accountAction or downloadExport when a button is pressed.
 */
private class ExportItemContent(
    private val item: AccountExport,
    private val scope: CoroutineScope,
    private val refreshVersion: MutableLongState,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val uncertainAction: MutableState<Pair<String, Set<String>>?>,
    private val alive: AtomicBoolean,
    private val api: Api,
    private val user: String,
    private val generation: Long,
    private val saved: MutableState<File?>,
    private val savedItem: MutableState<AccountExport?>,
    private val activeItem: MutableState<AccountExport?>,
    private val items: MutableState<List<AccountExport>>,
    private val downloadJob: MutableState<Job?>,
    private val downloading: MutableState<Boolean>,
    private val folder: File
) {
    /**
     * As an operator extension on ColumnScope, this can only be called where a ColumnScope
     * receiver is in scope, such as inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                                // replaceFirstChar uppercases only the first character, so
                                // "processing" shows as "Processing". The tag includes the export
                                // id so tests can tell cards apart.
                                Text(item.state.replaceFirstChar { it.uppercase() }, modifier = Modifier.testTag("export.state.${item.id}"), style = MaterialTheme.typography.titleMedium)
                                if (item.state in listOf("queued", "processing")) {
                                    // coerceAtLeast(1) keeps the divisor at one or more, so a
                                    // totalFiles of 0 gives progress 0/1 = 0 instead of dividing
                                    // by zero. For example, 3 of 12 files gives 0.25.
                                    LinearProgressIndicator(progress = { item.processedFiles.toFloat() / item.totalFiles.coerceAtLeast(1) }, modifier = Modifier.fillMaxWidth())
                                    Text("${item.processedFiles} of ${item.totalFiles} originals")
                                }
                                // A null byte count leaves the size line out.
                                item.bytes?.let { Text(prettyBytes(it)) }
                                item.expiresAt?.let {
                                    // The instant is shown in the device's time zone with the
                                    // locale's short date-time style. If parsing or formatting
                                    // throws, runCatching falls back to showing the raw expiresAt
                                    // string unchanged.
                                    val display = runCatching {
                                        Instant.parse(it)
                                            .atZone(ZoneId.systemDefault())
                                            .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
                                    }.getOrDefault(it)
                                    Text("Available until $display", style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // A failed export shows the server's error text when there is one,
                                // and a retry that goes to accountAction with the export's retry
                                // path.
                                if (item.state == "failed") {
                                    item.error?.let { Text(it) }
                                    TextButton(onClick = { accountAction(
                                        scope = scope,
                                        api = api,
                                        refreshVersion = refreshVersion,
                                        busy = busy,
                                        error = error,
                                        uncertainAction = uncertainAction,
                                        alive = alive,
                                        user = user,
                                        generation = generation,
                                        saved = saved,
                                        savedItem = savedItem,
                                        activeItem = activeItem,
                                        items = items,
                                        downloadJob = downloadJob,
                                        path = "me/exports/${item.id}/retry"
                                    ) }, enabled = !busy.value && !downloading.value) { Text("Try again") }
                                }
                                if (item.state == "ready") {
                                    // The download runs in the given scope, and its Job is kept in
                                    // downloadJob, the same holder that accountAction receives.
                                    TextButton(onClick = {
                                        downloadJob.value = scope.launch { downloadExport(item, api, folder, user, generation, refreshVersion, downloading, activeItem, error, saved, savedItem, alive) }
                                    }, enabled = !busy.value && !downloading.value) { Text("Save to this phone") }
                                }
                                // Only these four states get the delete button. Any other state
                                // string shows no delete action.
                                if (item.state in listOf("queued", "processing", "ready", "failed")) {
                                    TextButton(onClick = { accountAction(
                                        scope = scope,
                                        api = api,
                                        refreshVersion = refreshVersion,
                                        busy = busy,
                                        error = error,
                                        uncertainAction = uncertainAction,
                                        alive = alive,
                                        user = user,
                                        generation = generation,
                                        saved = saved,
                                        savedItem = savedItem,
                                        activeItem = activeItem,
                                        items = items,
                                        downloadJob = downloadJob,
                                        path = "me/exports/${item.id}", method = "DELETE"
                                    ) }, enabled = !busy.value && !downloading.value) {
                                        // The label follows the state. Queued gives "Cancel
                                        // request", processing or failed gives "Clean up request",
                                        // and ready, the only state left among the four, falls
                                        // through to "Delete saved archive".
                                        Text(when {
                                            item.state == "queued" -> "Cancel request"
                                            item.state in listOf("processing", "failed") -> "Clean up request"
                                            else -> "Delete saved archive"
                                        })
                                    }
                                }
                            }
    }
}
