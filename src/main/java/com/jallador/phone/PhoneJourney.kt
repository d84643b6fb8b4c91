/*
 * Renders the phone-side status of frame pairing and of recent photo deliveries to frames.
 * PairingCard turns one PairingProgress snapshot into a title, detail text, a progress bar and
 * buttons, and the caller supplies the retry and close actions. RecentDelivery keeps per-upload
 * Compose state that collectDeliveries reads and writes through the lambdas it is given. That
 * refresh runs only while the lifecycle is STARTED. Its output is shown through the FrameDelivery
 * label and nextStep helpers.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.jallador.core.Api
import com.jallador.core.FrameDelivery
import com.jallador.core.PendingUpload
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun PairingCard(progress: PairingProgress, retry: () -> Unit, close: () -> Unit) {
    val downloads = progress.downloads
    // The checks run in order, so the pairing state wins over download counts. For example, state
    // "bound" with 7 of 10 downloaded gives "Syncing memories", and 10 of 10 gives "Memories
    // downloaded".
    val title = when {
        progress.state == "ended" -> "Pairing ended"
        progress.state != "bound" -> "Waiting for frame confirmation"
        downloads == null -> "Frame connected"
        downloads.totalMemories == 0L -> "Frame connected"
        downloads.downloaded >= downloads.totalMemories -> "Memories downloaded"
        else -> "Syncing memories"
    }
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The polite live region lets accessibility services announce the title and progress
            // text as they change.
            Column(Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(progress.name)
                when {
                    progress.state == "ended" -> Text("Get a new code from the frame and try again.")
                    progress.state != "bound" -> Text("Confirm on the frame. Select Sync existing memories there to send photos already in your library.")
                    downloads == null -> Text("Checking memories on this frame…")
                    // When totalMemories is 0, nothing is added below the name, and the title
                    // stays "Frame connected".
                    downloads.totalMemories > 0 -> {
                        Text("${downloads.downloaded} of ${downloads.totalMemories} downloaded")
                        // The failure notice takes precedence; the connect hint appears only when
                        // nothing failed and lastSeenAt is null.
                        if (downloads.failed > 0) Text("${downloads.failed} need attention. Check the frame's connection and storage.")
                        else if (downloads.lastSeenAt == null) Text("Waiting for the frame to connect.")
                        // coerceIn keeps the bar within range if downloaded ever exceeds the
                        // total. For example, 12 of 10 draws full instead of 1.2.
                        LinearProgressIndicator(
                            progress = { (downloads.downloaded.toFloat() / downloads.totalMemories).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                    }
                }
            }
            if (progress.state == "ended") Button(onClick = retry) { Text("Get a new code") }
            OutlinedButton(onClick = close) { Text(if (progress.state == "bound") "Close" else "Cancel") }
        }
    }
}

/**
 * "ready" and "failed" are checked before sync and connectivity, so a finished download reads
 * "Downloaded" even when sync is paused or the frame is offline.
 */
fun FrameDelivery.label() = when {
    state == "ready" -> "Downloaded"
    state == "failed" -> "Download failed"
    !syncEnabled -> "Sync paused"
    !online -> "Waiting for frame to connect"
    state == "downloading" -> "Downloading"
    else -> "Waiting for download"
}

/**
 * Unrecognised or null error codes return null, and no hint line is drawn.
 */
fun FrameDelivery.nextStep() = when (error) {
    "download_failed" -> "Check the frame's connection. It retries automatically."
    "storage_full" -> "Frame storage is full. Free space on the frame to continue."
    "playback_error" -> "The frame will download a fresh copy."
    else -> null
}

@Composable
fun RecentDelivery(api: Api, upload: PendingUpload) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying remember on upload.id resets all of this state when a different upload is shown.
    var assetId by remember(upload.id) { mutableStateOf<String?>(null) }
    var rows by remember(upload.id) { mutableStateOf<List<FrameDelivery>?>(null) }
    var unavailable by remember(upload.id) { mutableStateOf(false) }
    var active by remember(upload.id) { mutableStateOf(true) }
    var attempt by remember(upload.id) { mutableIntStateOf(0) }
    // Incrementing attempt cancels the running collection and starts a new one, while rows and
    // unavailable keep their last values until overwritten.
    LaunchedEffect(upload.id, lifecycle, attempt) {
        // Refreshes the delivery state only while the screen is started.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The getter lets the collection reuse an assetId learned on an earlier pass, because
            // the state outlives restarts.
            collectDeliveries(
                api,
                upload,
                { assetId },
                { assetId = it },
                { unavailable = it },
                { rows = it },
                { active = it },
            )
        }
    }
    // After a callback sets active to false, the composable emits nothing for this upload.
    if (!active) return
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(upload.filename, style = MaterialTheme.typography.titleSmall)
        // The when below treats null rows as still loading, and the empty list lets the forEach
        // draw nothing.
        val list = rows.orEmpty()
        when {
            unavailable -> Text("Delivery status unavailable. Reconnect and try again.")
            rows == null -> Text("Checking delivery…")
            list.isEmpty() -> Text("No active frame deliveries.")
        }
        list.forEach { delivery ->
            Text("${delivery.name} · ${delivery.label()}")
            delivery.nextStep()?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // The button appears after a lookup error or when any frame reports a failed download.
        if (unavailable || list.any { it.state == "failed" }) {
            OutlinedButton(onClick = { attempt += 1 }) { Text("Check again") }
        }
    }
}

/**
 * Finds the memory the upload became, then reads its frame deliveries every 10 seconds. An upload
 * that never reached the server has nothing to show.
 */
private suspend fun collectDeliveries(
    api: Api,
    upload: PendingUpload,
    assetId: () -> String?,
    setAssetId: (String?) -> Unit,
    setUnavailable: (Boolean) -> Unit,
    setRows: (List<FrameDelivery>?) -> Unit,
    setActive: (Boolean) -> Unit,
) {
    val uploadId = upload.uploadId ?: return setActive(false)
    while (true) {
        try {
            val id = assetId() ?: api.raw("uploads/$uploadId").jsonObject["assetId"]?.jsonPrimitive?.contentOrNull
            if (id != null) {
                setAssetId(id)
                setRows(api.json.decodeFromJsonElement<List<FrameDelivery>>(api.raw("assets/$id/delivery")))
            }
            setUnavailable(false)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            setUnavailable(true)
        }
        delay(10_000)
    }
}
