/*
 * Downloads an asset's original file into a private per-asset folder, checks its byte count and
 * SHA-256 checksum against the asset record, and then offers it through a share chooser. The
 * composable launches downloadOriginalFile, which runs authorizeOriginal before and after the
 * transfer. The share button runs authorizeOriginal again before exposing the file. Every step
 * captures the signed-in user id and account generation when the composable runs, and aborts if
 * either changes. A failed download deletes its random subfolder, and leaving the screen or
 * changing asset, user or generation cancels the job and wipes the export folder.
 */
package com.jallador.phone

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.core.content.FileProvider
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.Asset
import com.jallador.core.MediaURL
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.Request

/**
 * Refetches the asset and fails with a user-facing message unless the same account is still signed
 * in, media viewing is still allowed, and the id, size and checksum still match the copy being
 * downloaded. The account check runs both before and after the network call because the session
 * can change while the call is suspended.
 */
private suspend fun authorizeOriginal(api: Api, asset: Asset, user: String, generation: Long) {
    coroutineContext.ensureActive()
    fun same() = api.session?.user?.id == user && api.accountGeneration == generation
    check(same()) { "The sign-in account changed." }
    val current: Asset = api.json.decodeFromJsonElement(api.raw("assets/${asset.id}"))
    coroutineContext.ensureActive()
    check(same()) { "The sign-in account changed." }
    if (current.canViewMedia != true) error("Sharing access ended. This original is unavailable.")
    if (current.id != asset.id || current.bytes != asset.bytes || current.checksum != asset.checksum)
        error("Refresh this memory before downloading its original.")
}

private suspend fun downloadOriginalFile(api: Api, asset: Asset, root: File, user: String, generation: Long): File {
    authorizeOriginal(api, asset, user, generation)
    // The ticket is requested only after authorization succeeds, and its URL is resolved through
    // api.mediaUrl before the request is built.
    val ticket: MediaURL = api.json.decodeFromJsonElement(
        api.raw("assets/${asset.id}/url?variant=original"),
    )
    // A fresh random subfolder for each attempt keeps repeated downloads from sharing a file, so
    // cleanup can delete just this attempt.
    val directory = File(root, UUID.randomUUID().toString())
    try {
        // After the IO block returns, authorizeOriginal runs again so a file is handed back only
        // if access and account are unchanged; a failure there falls into the cleanup below.
        return withContext(Dispatchers.IO) {
            if (!directory.mkdirs()) error("Could not create the download folder.")
            // Keeps only the last segment after either slash kind and strips control characters,
            // so "a/b\c.jpg" becomes "c.jpg"; an empty result falls back to "original".
            val component = asset.filename.split('/', '\\').last()
                .filter { it.code >= 32 && it.code != 127 }.ifEmpty { "original" }
            val rawExtension = File(component).extension
            // An extension of 20 or more encoded bytes is not split off and stays part of the
            // stem.
            val extension = if (rawExtension.isEmpty() || rawExtension.toByteArray().size >= 20) ""
            else ".$rawExtension"
            var stem = component.dropLast(extension.length)
            // Trims the stem one character at a time until the UTF-8 name fits in 220 bytes,
            // leaving the extension intact.
            while ((stem + extension).toByteArray().size > 220) stem = stem.dropLast(1)
            val destination = File(directory, stem + extension)
            coroutineScope {
                val call = api.http.newCall(Request.Builder().url(api.mediaUrl(ticket.url)).build())
                // Started undispatched so it is already suspended before execute blocks; when the
                // scope is cancelled, its finally cancels the OkHttp call, which unblocks the
                // read.
                val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally { call.cancel() }
                }
                // The finally below cancels the watchdog; without it, coroutineScope would wait on
                // awaitCancellation forever after a successful download.
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    call.execute().use { response ->
                        if (response.code != 200) error("Download interrupted. Try again.")
                        requireNotNull(response.body).byteStream().use { input ->
                            destination.outputStream().use { output ->
                                val buffer = ByteArray(1 shl 20)
                                while (true) {
                                    // Checked before every read so a cancel stops the loop between
                                    // chunks.
                                    coroutineContext.ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    received += count
                                    // Stops as soon as the server sends more bytes than the asset
                                    // declares, before the excess chunk is hashed or written.
                                    if (received > asset.bytes)
                                        error("Original verification failed. Download it again.")
                                    digest.update(buffer, 0, count)
                                    output.write(buffer, 0, count)
                                }
                            }
                        }
                        // Lowercase two-digit hex per byte, so asset.checksum must be stored in
                        // that same form to match.
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        if (received != asset.bytes || actual != asset.checksum)
                            error("Original verification failed. Download it again.")
                    }
                    coroutineContext.ensureActive()
                    destination
                } finally { watchdog.cancel() }
            }
        }.also { authorizeOriginal(api, asset, user, generation) }
    } catch (failure: Exception) {
        // NonCancellable lets the folder be deleted even when the failure is a cancellation, and
        // the exception is then rethrown unchanged.
        withContext(NonCancellable + Dispatchers.IO) { directory.deleteRecursively() }
        throw failure
    }
}

@Composable
fun OriginalDownloadControls(api: Api, asset: Asset, activity: MainActivity) {
    // Renders nothing when no user is signed in.
    val user = api.session?.user?.id ?: return
    val generation = api.accountGeneration
    val scope = rememberCoroutineScope()
    // All state is keyed on asset, user and generation, so switching any of them resets it instead
    // of showing another account's file.
    var job by remember(asset.id, user, generation) { mutableStateOf<Job?>(null) }
    var isDownloading by remember(asset.id, user, generation) { mutableStateOf(false) }
    var isAuthorizing by remember(asset.id, user, generation) { mutableStateOf(false) }
    var verified by remember(asset.id, user, generation) { mutableStateOf<File?>(null) }
    var failure by remember(asset.id, user, generation) { mutableStateOf<String?>(null) }
    // Clears leftovers from an earlier composition for this asset and user before the folder is
    // reused.
    val exportRoot = remember(asset.id, user, generation) {
        File(activity.filesDir, "exports/original-$user/${asset.id}")
            .also { it.deleteRecursively(); it.mkdirs() }
    }
    // Cancels the job and removes every downloaded file when the composable leaves or its keys
    // change.
    DisposableEffect(asset.id, user, generation) {
        onDispose { job?.cancel(); exportRoot.deleteRecursively() }
    }
    val idle = !isDownloading && !isAuthorizing
    TextButton(
        enabled = idle,
        content = { Text("Download original") },
        onClick = {
            verified?.parentFile?.deleteRecursively()
            verified = null; failure = null
            job = scope.launch {
                isDownloading = true
                try {
                    // Only a file that passed verification and reauthorization is stored here,
                    // because failures have already removed their folder.
                    verified = downloadOriginalFile(api, asset, exportRoot, user, generation)
                } catch (exception: CancellationException) {
                    // Rethrown so a cancellation is never shown as a failure message.
                    throw exception
                } catch (exception: Exception) {
                    // A message is set only if the account generation is unchanged; check failures
                    // and API errors show their own text, and any other error shows a generic one.
                    if (api.accountGeneration == generation) failure = when (exception) {
                        is IllegalStateException, is ApiException -> exception.message
                        else -> "Download interrupted. Try again."
                    }
                } finally {
                    isDownloading = false
                }
            }
        },
    )
    if (isDownloading) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("Downloading original…")
        // Cancelling the job reaches the watchdog, which aborts the HTTP call in progress.
        TextButton(content = { Text("Cancel download") }, onClick = { job?.cancel() })
    }
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("original.error")) }
    verified?.let { file ->
        Text("Original verified and ready to save", modifier = Modifier.testTag("original.verified"))
        TextButton(
            enabled = !isAuthorizing,
            content = { Text("Save or share original") },
            onClick = {
                scope.launch {
                    isAuthorizing = true; failure = null
                    try {
                        // Reauthorizes right before sharing, since access may have ended after the
                        // download finished.
                        authorizeOriginal(api, asset, user, generation)
                        if (!file.isFile) error("Download this original again.")
                        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
                        // The read-permission flag lets the receiving app open this content URI
                        // without wider file access.
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType(asset.mime)
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                "Save or share original",
                            ),
                        )
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        // Any failure discards the verified file, so the user must download it
                        // again before sharing.
                        file.parentFile?.deleteRecursively(); verified = null
                        if (api.accountGeneration == generation)
                            failure = exception.message ?: "Check your connection and sharing access before saving this original."
                    } finally {
                        isAuthorizing = false
                    }
                }
            },
        )
    }
}
