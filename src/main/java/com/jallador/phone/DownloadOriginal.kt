package com.jallador.phone

import com.jallador.core.Api
import com.jallador.core.StoredOriginalDownload
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request

private suspend fun CoroutineScope.downloadOriginal(api: Api, ticket: StoredOriginalDownload, target: File): File {
    val call = api.http.newCall(Request.Builder().url(api.mediaUrl(ticket.url)).build())
    // Cancel the blocking HTTP call when this scope is cancelled; blocking Java I/O does not observe coroutine cancellation.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (cancellation: Throwable) {
            call.cancel()
            throw cancellation
        }
    }
    // watcher is cancelled on every path so this scope is not left waiting on it.
    return try {
        var total = 0L
        val digest = MessageDigest.getInstance("SHA-256")
        val download = call.execute().use { response ->
            if (response.code != 200) error("The original could not be downloaded. Try again.")
            requireNotNull(response.body).byteStream().use { input -> target.outputStream().use { output ->
                val block = ByteArray(1_048_576)
                while (true) {
                    // Checked per 1 MiB block so cancellation stops the loop between reads.
                    ensureActive()
                    val read = input.read(block)
                    if (read < 0) break
                    total += read
                    // Checked before writing, so the file never grows past ticket.bytes.
                    if (total > ticket.bytes) error("Original verification failed. Download it again.")
                    digest.update(block, 0, read)
                    output.write(block, 0, read)
                }
            } }
            // The checksum is lowercase hex, e.g. byte 0x0A becomes "0a". A short stream fails the
            // size test.
            if (total != ticket.bytes || digest.digest().joinToString("") { "%02x".format(it) } != ticket.checksum) error("Original verification failed. Download it again.")
            target
        }
        // A cancellation during close is not reported as a finished download.
        ensureActive()
        download
    } finally { watcher.cancel() }
}
