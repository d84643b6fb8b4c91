/*
 * The pieces PhoneContent's tabs are built from: the library header with its album controls, the
 * upload, memory and footer cells of the grid, and the plan card of the account tab.
 */
package com.jallador.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jallador.core.Album
import com.jallador.core.Asset
import com.jallador.core.Entitlement
import com.jallador.core.PendingUpload
import com.jallador.core.UploadWorker
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.core.prettyBytes
import java.io.File
import java.util.Locale

/**
 * Without an open album: the library's title, the switch between memories and albums, and New
 * album for owners. With one: its name, Close album, and for owners upload, rename, delete and the
 * order frames play it in.
 */
@Composable
fun AlbumHeader(
    album: Album?,
    albumsOnly: Boolean,
    owner: Boolean,
    state: PhoneState,
    onPrompt: (Prompt) -> Unit,
    model: PhoneModel,
    showAlbums: Boolean,
    onShowAlbums: (Boolean) -> Unit,
    onViewAlbum: (String?) -> Unit,
    onUpload: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (album == null) {
            PhoneHeading(
                when (state.library) {
                    LibraryScope.Submissions -> "My contributions"
                    LibraryScope.Trash -> "Deleted memories"
                    else -> if (albumsOnly) "Albums" else "Your memories"
                },
            )
            if (state.library == LibraryScope.All) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(!showAlbums, { onShowAlbums(false) }, { Text("Memories") }, Modifier.testTag("library.memories"))
                    FilterChip(showAlbums, { onShowAlbums(true) }, { Text("Albums") }, Modifier.testTag("library.albums"))
                }
            } else {
                TextButton({ model.setLibrary(LibraryScope.All) }) { Text("All memories") }
            }
            if (albumsOnly && owner) {
                OutlinedButton({
                    onPrompt(Prompt("New album", listOf(Field("name", "Album name")), confirmLabel = "Create") { fields ->
                        model.api.raw("albums", "POST", objectOf("spaceId" to j(state.spaceId), "name" to j(fields.getValue("name").trim())))
                        model.refresh()
                    })
                }, enabled = !state.busy) { Text("New album") }
            }
        } else {
            PhoneHeading(album.name.ifEmpty { "Album" }, "Album") {
                // Closing also returns the library to every memory.
                TextButton({ onViewAlbum(null); model.setLibrary(LibraryScope.All) }) { Text("Close album") }
            }
            if (owner) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onUpload, enabled = !state.busy) { Text("Upload to album") }
                    TextButton({
                        onPrompt(Prompt("Rename album", listOf(Field("name", "Name", album.name)), confirmLabel = "Rename") { RenameAlbum(model, album)(it) })
                    }, enabled = !state.busy) { Text("Rename") }
                    TextButton({
                        onPrompt(Prompt("Delete album", listOf(Field("confirm", "Type DELETE")), null, "Delete", true, "DELETE") { DeleteAlbum(model, album, onViewAlbum)(it) })
                    }, enabled = !state.busy) { Text("Delete…") }
                }
                Text("Frame playback follows this order when Shuffle is off.", style = MaterialTheme.typography.bodySmall)
                Row {
                    // The first value of each pair is the order sent to the server; the second is
                    // only the visible label.
                    listOf("filename" to "Filename A–Z", "newest" to "Newest first", "oldest" to "Oldest first").forEach { (sort, label) ->
                        TextButton({
                            model.action {
                                model.api.raw("albums/${album.id}/order", "PATCH", objectOf("sort" to j(sort)))
                                model.refresh()
                            }
                        }, enabled = !state.busy) { Text(label) }
                    }
                }
            }
        }
    }
}

/** One upload still on its way, with Retry for a failed one and Forget for one that can't finish; the tile grows to hold its buttons. */
@Composable
fun UploadTile(upload: PendingUpload, model: PhoneModel, activity: MainActivity, onRemoveUpload: (PendingUpload) -> Unit, state: PhoneState) {
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(6.dp).testTag("upload.${upload.id}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(upload.filename, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
        // progress is on a 0 to 100 scale, so 45 becomes 0.45.
        LinearProgressIndicator(progress = { upload.progress / 100f }, modifier = Modifier.fillMaxWidth())
        // A failure reason, when present, is shown in place of the state name.
        Text(upload.error ?: upload.state, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        if (upload.state == "failed") {
            TextButton({
                // A started upload whose local file is gone is retried through the server instead
                // of being sent again.
                if (upload.uploadId == null || File(upload.path).exists()) UploadWorker.schedule(activity, upload.id, true)
                else model.action { model.retryCloudUpload(upload) }
            }, enabled = !state.busy) { Text("Retry") }
        }
        if (upload.state in listOf("failed", "cancel_failed")) {
            TextButton({ onRemoveUpload(upload) }, enabled = !state.busy) { Text("Forget") }
        }
    }
}

/** A memory's thumbnail; videos carry a play mark. */
@Composable
fun MemoryTile(asset: Asset, model: PhoneModel, onSelectAsset: (Asset) -> Unit) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { onSelectAsset(asset) }.testTag("memory.${asset.id}"),
        contentAlignment = Alignment.Center,
    ) {
        CloudPhoto(model.api, asset, Modifier.fillMaxSize(), ContentScale.Crop)
        if (asset.kind == "video") Icon(Icons.Outlined.PlayCircle, "Video", Modifier.size(32.dp), tint = Color.White)
    }
}

/** Below the memories: how many are loaded, Load more while the server has more, and the trash for owners. */
@Composable
fun MemoriesFooter(memories: List<Asset>, model: PhoneModel, owner: Boolean, album: Album?, state: PhoneState, onViewAlbum: (String?) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (memories.isEmpty()) Text(if (album != null) "No memories in this album yet." else "No memories yet.")
        else Text("${memories.size} memories loaded")
        // A non-null cursor means more pages are available.
        if (state.cursor != null) OutlinedButton({ model.more() }, Modifier.testTag("memories.more"), enabled = !state.busy) { Text("Load more") }
        if (owner && state.library != LibraryScope.Trash) {
            TextButton({ model.action { showTrash(model, onViewAlbum) } }, enabled = !state.busy) { Text("Deleted memories") }
        }
    }
}

/** Originals stored against the plan's capacity, the plan, and the grace notice. */
@Composable
fun EntitlementDetails(entitlement: Entitlement) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val usedBytes = entitlement.usedBytes + entitlement.reservedBytes
        Text("${prettyBytes(usedBytes)} of ${prettyBytes(entitlement.capacityBytes)} originals")
        // The reserved line is hidden when nothing is pending.
        if (entitlement.reservedBytes > 0L) {
            Text("Uploading or unprocessed: ${prettyBytes(entitlement.reservedBytes)}", style = MaterialTheme.typography.bodySmall)
        }
        LinearProgressIndicator(
            progress = { if (entitlement.capacityBytes > 0) (usedBytes.toFloat() / entitlement.capacityBytes).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        )
        // Locale.ROOT keeps the capitalisation the same on every device locale, so "family"
        // becomes "Family plan".
        Text(entitlement.tier.replaceFirstChar { it.uppercase(Locale.ROOT) } + " plan")
        // Any non-null grace start shows the notice; the start time itself is not displayed.
        entitlement.graceStartedAt?.let {
            Text("Storage is in its 60-day grace period.", color = MaterialTheme.colorScheme.error)
        }
    }
}
