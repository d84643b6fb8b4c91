package com.jallador.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Runs one staged upload per job. It asks the server for a grant, then either ends early from the
 * grant's state or sends the local file in chunks. Chunks go either by tus-style PATCH requests to
 * a resumable URL or as multipart PUTs to per-part direct URLs. The offset and progress are saved
 * to the dao after every chunk, so a retried run picks up where the last one stopped.
 */
class UploadWorker(context: Context, params: WorkerParameters): CoroutineWorker(context, params) {
    /**
     * Everything shared across the run comes from this object: the session, accountGeneration, the
     * OkHttp client, json and the dao.
     */
    private val api = Api(context)
    companion object {
        // The unique name "upload-$id" allows one job chain per upload. KEEP leaves an already
        // queued or running job alone, while resume = true uses REPLACE to cancel it and start
        // fresh. Runs wait for a connected network, and retries back off exponentially starting at
        // 30 seconds.
        fun schedule(context: Context, id: String, resume: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "upload-$id", if (resume) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<UploadWorker>()
                    .setInputData(workDataOf("id" to id))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build())
        }
    }

    override suspend fun doWork(): Result {
        // A missing id can never succeed, so it fails. A missing row means the upload was already
        // removed, so success simply ends the job.
        val id = inputData.getString("id") ?: return Result.failure()
        // The generation is captured once here. checkOwner compares against it before and after
        // every request, so a sign-out or account switch during the run stops it with a 409.
        val generation = api.accountGeneration
        var item = api.dao.upload(id) ?: return Result.success()
        // Uploads that are being cancelled, or whose cancel failed, are never sent again by this
        // worker.
        if (item.state == "cancelling" || item.state == "cancel_failed") return Result.failure()
        if (api.accountGeneration != generation || api.session?.user?.id != item.userId) return Result.failure()

        // Sends an authenticated storage request, refreshing the token once on 401.
        suspend fun transfer(grant: UploadGrant, builder: Request.Builder, creation: Boolean = false): Response {
            // Ownership is checked before the call and again after each response arrives. If the
            // later check throws, the response is closed first so its connection is released.
            checkOwner(generation, item)
            val session = api.session
            val key = session?.accessToken
            if (session?.user?.id != item.userId || key == null) throw ApiException(
                "session_changed", "Sign in to resume your own uploads.", 401)
            // Request.Builder.header replaces any earlier value. This lets the same builder be
            // rebuilt with the refreshed token below without sending two Authorization headers.
            var response = withContext(Dispatchers.IO) {
                api.http.newCall(builder.header("Authorization", "Bearer $key").build()).execute()
            }
            try {
                checkOwner(generation, item)
            } catch (error: Exception) {
                response.close(); throw error
            }
            if (response.code == 401) {
                response.close()
                // After the refresh the session is read again. If it now belongs to another user
                // or has no token, the 409 thrown here makes the outer catch return failure
                // instead of retry.
                api.refreshUserToken(key, item.userId)
                val refreshedSession = api.session
                val refreshed = refreshedSession?.accessToken
                if (refreshedSession?.user?.id != item.userId || refreshed == null) throw ApiException(
                    "session_changed", "The sign-in account changed.", 409)
                response = withContext(Dispatchers.IO) {
                    api.http.newCall(builder.header("Authorization", "Bearer $refreshed").build()).execute()
                }
                try {
                    checkOwner(generation, item)
                } catch (error: Exception) {
                    response.close(); throw error
                }
            }
            // A 404 or 410 on a stored resumable URL clears tusUrl, offset and progress. It then
            // throws a plain IOException, which the outer catch turns into a retry. The next run
            // finds tusUrl null and creates a new resumable upload.
            if ((response.code == 404 || response.code == 410) && grant.storageApiKey != null && item.tusUrl != null) {
                response.close()
                item = item.copy(tusUrl = null, uploadOffset = 0, progress = 0)
                api.dao.updateUpload(item)
                throw IOException("The resumable address expired. A new upload will start automatically.")
            }
            // A 401 is still possible here after one refresh. These statuses become an
            // ApiException carrying that status, which ends the job without retry. During creation
            // a 400 is passed back so the caller can handle it.
            if (response.code in listOf(401, 403, 410) || (response.code == 400 && !creation)) {
                response.close()
                throw ApiException("upload_rejected",
                    "The upload is unavailable. Check your account and sharing permissions.", response.code)
            }
            return response
        }

        return try {
            // The job runs as a foreground service with a notification naming the file.
            setForeground(foreground(item.filename))
            val grant = try {
                // item.id is sent as the idempotency key, so every run of this job asks for the
                // grant with the same key.
                api.json.decodeFromJsonElement(UploadGrant.serializer(),
                    ownedRequest(generation, item, "uploads", body = objectOf(
                        "spaceId" to j(item.spaceId),
                        "filename" to j(item.filename),
                        "mime" to j(item.mime),
                        "bytes" to j(item.bytes),
                        "checksum" to j(item.checksum),
                        "targets" to api.json.parseToJsonElement(item.targets),
                        "albumId" to (item.albumId?.let { j(it) } ?: JsonNull),
                        "idempotencyKey" to j(item.id))))
            } catch (error: ApiException) {
                // Only upload_cancelled is handled here; every other error falls through to the
                // outer catch.
                if (error.code != "upload_cancelled") throw error
                if (api.session?.user?.id != item.userId) return Result.failure()
                // The item is marked cancelling before the file delete and row removal. If either
                // throws, the outer catch records cancel_failed, and the check at the top then
                // refuses later runs.
                item = item.copy(state = "cancelling")
                api.dao.updateUpload(item)
                withContext(Dispatchers.IO) { File(item.path).delete() }
                api.dao.removeUpload(id)
                return Result.success()
            }
            checkOwner(generation, item)
            // A grant cancelled on the server is cleaned up locally the same way as a cancelled
            // request above.
            if (grant.state == "cancelled") {
                item = item.copy(uploadId = grant.id, state = "cancelling")
                api.dao.updateUpload(item)
                withContext(Dispatchers.IO) { File(item.path).delete() }
                api.dao.removeUpload(id)
                return Result.success()
            }
            // The server already has the file, so only the local row is updated and the staged
            // copy is dropped.
            if (grant.state == "ready" || grant.state == "processing") {
                api.dao.updateUpload(item.copy(uploadId = grant.id, state = grant.state, progress = 100, error = null))
                File(item.path).delete()
                return Result.success()
            }
            // A failed upload whose original is gone can only be retried server-side.
            if (grant.state == "failed" && !File(item.path).exists()) {
                // This path never reads the file; it only asks the server to retry and marks the
                // row processing.
                ownedRequest(generation, item, "uploads/${grant.id}/retry")
                api.dao.updateUpload(item.copy(uploadId = grant.id, state = "processing", progress = 100, error = null))
                return Result.success()
            }
            // Any other state needs the local original. Without it, the 400 status makes the job
            // fail instead of retry.
            if (!File(item.path).exists()) throw ApiException("original_unavailable",
                "The staged original is unavailable.", 400)
            item = item.copy(uploadId = grant.id, state = "uploading")
            api.dao.updateUpload(item)

            val storageKey = grant.storageApiKey
            // A saved resumable URL is used only when the grant carries a storage key. Otherwise
            // it is cleared, so the URL comes from grant.uploadUrl.
            if (storageKey == null && item.tusUrl != null) {
                item = item.copy(tusUrl = null)
                api.dao.updateUpload(item)
            }
            var tusUrl = item.tusUrl ?: api.uploadUrl(grant.uploadUrl, grant.transport)
            if (grant.storageApiKey != null && item.tusUrl == null) {
                // Upload-Metadata is a comma-separated list of "key base64(value)" pairs, with
                // each value encoded without line breaks.
                val metadata = mapOf(
                    "bucketName" to grant.bucket,
                    "objectName" to grant.objectName,
                    "contentType" to item.mime,
                    "cacheControl" to "3600").entries.joinToString(",") {
                    "${it.key} ${Base64.encodeToString(it.value.toByteArray(), Base64.NO_WRAP)}"
                }
                // The creation request has an empty body and declares the full length. Passing
                // creation = true lets a 400 reach the check below instead of being rejected
                // inside transfer.
                val creation = transfer(grant, request(grant, tusUrl)
                    .header("Upload-Length", item.bytes.toString())
                    .header("Upload-Metadata", metadata)
                    .post(ByteArray(0).toRequestBody()), true)
                // The code treats a 400 or 409 on creation as the object already being in storage.
                // It asks the server to complete the upload, marks the row processing and deletes
                // the original.
                creation.use { response ->
                    if (response.code == 400 || response.code == 409) {
                        ownedRequest(generation, item, "uploads/${grant.id}/complete")
                        api.dao.updateUpload(item.copy(uploadId = grant.id, state = "processing", progress = 100, error = null))
                        File(item.path).delete()
                        return Result.success()
                    }
                    if (!response.isSuccessful) throw IOException("Could not start the resumable upload.")
                    // Location is resolved against the request URL, so a relative path becomes an
                    // absolute URL. That URL is saved next so later runs skip creation.
                    tusUrl = response.request.url.resolve(response.header("Location") ?: "")!!.toString()
                }
                item = item.copy(tusUrl = tusUrl)
                api.dao.updateUpload(item)
            }

            // The HEAD response's Upload-Offset, not the locally saved offset, decides where
            // sending resumes.
            var offset = transfer(grant, request(grant, tusUrl).head()).use { response ->
                if (!response.isSuccessful) throw IOException("Could not resume the original.")
                response.header("Upload-Offset")?.toLongOrNull()
                    ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
            }
            if (offset < 0 || offset > item.bytes) throw ApiException("invalid_offset",
                "The upload offset is invalid.", 400)
            // For example, offset 250 of 1000 bytes stores progress 25; an empty file stores 0.
            item = item.copy(uploadOffset = offset, progress = (100 * offset / item.bytes.coerceAtLeast(1)).toInt())
            api.dao.updateUpload(item)

            // seek then readFully reads exactly the bytes at the current offset. A file shorter
            // than expected makes readFully throw an IOException, which leads to a retry.
            RandomAccessFile(item.path, "r").use { input ->
                while (offset < item.bytes) {
                    // When WorkManager stops the job, it returns retry. The offset saved after the
                    // last chunk lets the next run continue from there.
                    if (isStopped) return Result.retry()
                    // Every chunk is chunkSize bytes except the last. For example, with chunkSize
                    // 5,000,000, bytes 12,000,000 and offset 10,000,000, the last chunk is
                    // 2,000,000 bytes.
                    val amount = minOf(grant.chunkSize, item.bytes - offset).toInt()
                    val chunk = ByteArray(amount)
                    input.seek(offset)
                    input.readFully(chunk)
                    if (grant.transport == "multipart") {
                        // Each part goes to a direct URL issued by the server for that part.
                        val part = offset / grant.chunkSize + 1
                        // The part number comes from offset / chunkSize + 1, so offset 10,000,000
                        // with chunkSize 5,000,000 gives part 3. This only matches when offset
                        // lies on a chunk boundary.
                        val direct = try {
                            ownedRequest(generation, item, "uploads/${grant.id}/parts/$part").jsonObject
                        } catch (error: ApiException) {
                            // A changed position becomes an IOException and therefore a retry, so
                            // the next run reads the offset again with HEAD.
                            if (error.code == "upload_offset_changed") throw IOException(
                                "The upload position changed. It will resume automatically.")
                            throw error
                        }
                        val directUrl = direct.getValue("url").jsonPrimitive.content
                        // The direct URL must be https and must authorize exactly this chunk's
                        // byte count. Otherwise the 400 ends the job.
                        if (!directUrl.startsWith("https://") || direct.getValue("bytes").jsonPrimitive.long != amount.toLong()) {
                            throw ApiException("invalid_upload", "Invalid upload authorization.", 400)
                        }
                        checkOwner(generation, item)
                        // The direct PUT carries no Authorization or apikey header; ownership is
                        // checked again once the response arrives.
                        withContext(Dispatchers.IO) {
                            api.http.newCall(Request.Builder().url(directUrl)
                                .put(chunk.toRequestBody("application/octet-stream".toMediaType())).build()).execute()
                        }.use { response ->
                            checkOwner(generation, item)
                            if (!response.isSuccessful) throw IOException("Upload interrupted. It will resume automatically.")
                        }
                        // A direct PUT reports no offset, so the offset is advanced locally by the
                        // chunk size.
                        offset += amount
                    } else {
                        val body = chunk.toRequestBody("application/offset+octet-stream".toMediaType())
                        val builder = request(grant, tusUrl)
                            .header("Upload-Offset", offset.toString()).patch(body)
                        // A 409 means the server's offset differs from ours. It becomes an
                        // IOException, so a retry reads the offset again.
                        transfer(grant, builder).use { response ->
                            if (response.code == 409) throw IOException("The upload offset changed. It will resume automatically.")
                            if (!response.isSuccessful) throw IOException("Upload interrupted. It will resume automatically.")
                            val after = response.header("Upload-Offset")?.toLongOrNull()
                                ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
                            // The server must report exactly the old offset plus this chunk, never
                            // more than the file size.
                            if (after != offset + amount || after > item.bytes) {
                                throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
                            }
                            offset = after
                        }
                    }
                    item = item.copy(uploadOffset = offset, progress = (100 * offset / item.bytes).toInt())
                    api.dao.updateUpload(item)
                }
            }
            // The server is told to complete only after every byte is sent; only then is the row
            // marked processing and the original deleted.
            ownedRequest(generation, item, "uploads/${grant.id}/complete")
            api.dao.updateUpload(item.copy(state = "processing", progress = 100, error = null))
            File(item.path).delete()
            Result.success()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so WorkManager sees the stop, and no failed state is
            // written to the row.
            throw exception
        } catch (exception: Exception) {
            // Failures during cancellation keep cancel_failed, so the check at the top blocks
            // later runs.
            val state = if (item.state == "cancelling") "cancel_failed" else "failed"
            api.dao.updateUpload(item.copy(state = state,
                error = exception.message ?: "Upload interrupted."))
            // ApiExceptions with these client statuses end the job. Network errors and other
            // exceptions retry with backoff.
            if (exception is ApiException && exception.status in listOf(400, 401, 403, 404, 409, 410)) Result.failure() else Result.retry()
        }
    }

    /**
     * Throws when the account generation moved on since the run began, or when the signed-in user
     * is not the upload's owner.
     */
    private fun checkOwner(generation: Long, item: PendingUpload) {
        if (api.accountGeneration != generation || api.session?.user?.id != item.userId) {
            throw ApiException("session_changed", "The sign-in account changed.", 409)
        }
    }

    private suspend fun ownedRequest(generation: Long, item: PendingUpload, path: String,
        method: String="POST", body: JsonObject=objectOf()): JsonElement {
        checkOwner(generation, item)
        // The expected user and generation go to api.raw as well as being checked here.
        return api.raw(path, method, body, expectedUserId=item.userId, expectedGeneration=generation)
    }

    /**
     * Every storage request carries the tus version header. The storage key is added as apikey
     * only when the grant has one.
     */
    private fun request(grant: UploadGrant, url: String): Request.Builder = Request.Builder().url(url)
        .header("Tus-Resumable", "1.0.0").apply {
            grant.storageApiKey?.let { header("apikey", it) }
        }

    private fun foreground(name: String): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id does nothing, so calling this on
        // every run is harmless.
        manager?.createNotificationChannel(NotificationChannel("uploads", "Memory uploads", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "uploads")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Sharing your memories").setContentText(name).setOngoing(true).build()
        // The fixed id 1101 means every upload job posts to the same notification slot, declared
        // as a data sync foreground service.
        return ForegroundInfo(1101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
