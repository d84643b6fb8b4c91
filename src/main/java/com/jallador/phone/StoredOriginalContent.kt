/*
 * Shows one stored original as a card with its name, status and size, a duplicate count, a
 * keep-on-downgrade toggle and download, save, retry and delete controls. The caller owns every
 * mutable holder passed in, and each control is disabled while `busy` is true. Delete only writes
 * this original into `deleting`, so whatever follows is up to the code observing that state.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.StoredOriginalContent(
    original: StoredOriginal,
    scope: CoroutineScope,
    alive: AtomicBoolean,
    api: Api,
    user: String,
    activity: MainActivity,
    space: String,
    onChange: () -> Unit,
    folder: File,
    busy: MutableState<Boolean>,
    generation: Long,
    endpoint: String,
    saved: MutableState<Pair<StoredOriginal, File>?>,
    savedMatchesUpload: MutableState<Boolean>,
    page: MutableState<StoredOriginalPage>,
    originals: MutableState<List<StoredOriginal>>,
    loadedPages: MutableIntState,
    error: MutableState<String>,
    notice: MutableState<String>,
    operation: MutableState<OriginalOperation?>,
    deleting: MutableState<StoredOriginal?>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(original.filename, style = MaterialTheme.typography.titleMedium)
        // A "failed" state gets a friendlier label, and any other state is shown as its raw
        // string. The byte count is formatted with `prettyBytes` using the activity.
        Text((if (original.state == "failed") "Processing failed · original preserved" else original.state) + " · " + prettyBytes(activity, original.countedBytes))
        // This line appears only for two or more copies, so a copies value of 3 reads "3 identical
        // uploads share this original".
        if (original.copies > 1L) Text(original.copies.toString() + " identical uploads share this original")
        // The whole row is toggleable, so tapping the label also works, and the Checkbox role
        // keeps accessibility services announcing it as a checkbox. The test tag includes the id
        // so that each card's row can be told apart.
        Row(
            Modifier.fillMaxWidth().testTag(("stored-original-keep-" + original.id)).toggleable(
                value = original.keepOnDowngrade,
                enabled = !busy.value && original.state !in listOf("processing", "uploading", "trashed"),
                role = Role.Checkbox,
                onValueChange = {},
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A null `onCheckedChange` leaves the row as the only input target. Its enabled rule
            // must match the row's, or the box and the row would disagree.
            Checkbox(checked = original.keepOnDowngrade, onCheckedChange = null, enabled = !busy.value && original.state !in listOf("processing", "uploading", "trashed"))
            Text("Keep " + original.filename, modifier = Modifier.padding(top = 12.dp))
        }
        TextButton(onClick = {}, modifier = Modifier.testTag(("stored-original-download-" + original.id)), enabled = !busy.value) { Text("Download") }
        // Save UI appears only on the card whose original has the same `identity` as the saved
        // pair's original, so a file prepared for another card stays hidden here.
        saved.value?.takeIf { identity(it.first) == identity(original) }?.let { ready ->
            Text("File ready to save", modifier = Modifier.testTag("storage.download.ready"))
            // When `savedMatchesUpload` is false, a warning is drawn in the theme's error color.
            if (!savedMatchesUpload.value) Text("This recovered file differs from the upload information. It may be incomplete or damaged.", modifier = Modifier.testTag("storage.recovery-warning"), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = {}, enabled = !busy.value) { Text("Save") }
        }
        // Retry is offered only for failed originals whose source is "upload".
        if (original.source == "upload" && original.state == "failed") TextButton(onClick = {}, modifier = Modifier.testTag(("stored-original-retry-" + original.id)), enabled = !busy.value) { Text("Retry") }
        // `remember(original)` keeps one click lambda per original, so it always captures the
        // current item.
        TextButton(onClick = remember(original) { { deleting.value = original } }, modifier = Modifier.testTag(("stored-original-delete-" + original.id)), enabled = !busy.value) { Text("Delete") }
    }
}
