package com.jallador.core

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams url (fetched without headers: the link itself grants access) into output and checks it
 * against the expected size and lowercase hex SHA-256. On any failure, cancellation included, the
 * partial file is deleted and the error rethrown; a file that doesn't match is never left behind.
 */
internal suspend fun downloadVerified(http: OkHttpClient, url: String, output: File, bytes: Long?, checksum: String?) {
    if (bytes == null || checksum == null) throw IOException("This file is not ready to download yet.")
    val mismatch = "The downloaded file could not be verified. Download it again."
    try {
        withContext(Dispatchers.IO) {
            coroutineScope {
                val call = http.newCall(Request.Builder().url(url).build())
                // A blocking read doesn't see cancellation, so a watcher cancels the call.
                val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                    try { awaitCancellation() } finally { call.cancel() }
                }
                try {
                    call.execute().use { response ->
                        if (response.code != 200) throw IOException("The file could not be downloaded. Try again.")
                        val digest = MessageDigest.getInstance("SHA-256")
                        var total = 0L
                        response.body!!.byteStream().use { input ->
                            output.outputStream().use { out ->
                                val block = ByteArray(65_536)
                                while (true) {
                                    ensureActive()
                                    val read = input.read(block)
                                    if (read < 0) break
                                    total += read
                                    // Stops as soon as the file is longer than promised.
                                    if (total > bytes) throw IOException(mismatch)
                                    digest.update(block, 0, read)
                                    out.write(block, 0, read)
                                }
                            }
                        }
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        if (total != bytes || actual != checksum.lowercase()) throw IOException(mismatch)
                    }
                } finally {
                    watcher.cancel()
                }
            }
        }
    } catch (error: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) { output.delete() }
        throw error
    }
}
