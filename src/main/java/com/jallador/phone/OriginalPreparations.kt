/*
 * Prepares picked or shared originals for upload. A batch is saved first, so a preparation that
 * the process loses can be resumed or retired. Preparing copies each file into filesDir/uploads
 * while hashing it; until every copy is done the import can be cancelled and leaves nothing behind.
 * Then one upload receipt (PendingUpload) per file is created for the chosen frames or album, and
 * its UploadWorker is scheduled.
 */
package com.jallador.phone

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.jallador.core.Api
import com.jallador.core.PendingUpload
import com.jallador.core.UploadWorker
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class OriginalPreparations(context: Context, private val api: Api) {
    private val application = context.applicationContext
    private val folder = File(application.filesDir, "preparations")
    private val uploads = File(application.filesDir, "uploads")
    private val batches = mutableMapOf<String, OriginalBatch>()

    /** Rereads the saved batches; one that can't be read is skipped. */
    @Synchronized fun restore() {
        val saved = folder.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { decode(api.json.parseToJsonElement(it.readText()).jsonObject) }.getOrNull() }
        batches.clear()
        saved.forEach { batches[it.id] = it }
    }

    @Synchronized fun all(): List<OriginalBatch> = batches.values.sortedBy { it.created }

    /** Whether the batch belongs to the signed-in user, account generation and server. */
    fun matches(batch: OriginalBatch) =
        batch.user == api.session?.user?.id && batch.generation == api.accountGeneration && batch.endpoint == api.baseUrl

    /** Deletes the batches, and their copies, of another user, generation or server. */
    fun retireStale() {
        restore()
        all().filterNot { matches(it) }.forEach { remove(it) }
    }

    /** Forgets the loaded batches; the saved ones are read again by restore. */
    @Synchronized fun clear() = batches.clear()

    /** Removes the finished batches of the space; a batch still being prepared stays. */
    fun dismiss(space: String) {
        all().filter { it.space == space && !it.pending && it.user == api.session?.user?.id }.forEach { forget(it) }
    }

    fun create(uris: List<Uri>, space: String, frames: List<String>, albumId: String?): OriginalBatch {
        val user = api.session?.user?.id ?: error("Sign in to upload memories.")
        val resolver = application.contentResolver
        val items = uris.map { uri ->
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "memory"
            PreparingOriginal(UUID.randomUUID().toString(), uri.toString(), name, resolver.getType(uri))
        }
        val batch = OriginalBatch(UUID.randomUUID().toString(), user, api.accountGeneration, api.baseUrl, space, frames, albumId, System.currentTimeMillis(), items)
        save(batch)
        return batch
    }

    /**
     * Copies and hashes every pending item, reporting progress, then creates the receipts and
     * schedules their uploads. Cancelled while copying, it deletes the copies and the batch.
     */
    suspend fun perform(batch: OriginalBatch, progress: (PreparationReport) -> Unit = {}): OriginalBatch = withContext(Dispatchers.IO) {
        val copies = mutableMapOf<String, Pair<File, String>>()
        var items = batch.items
        try {
            items = items.mapIndexed { index, item ->
                if (item.state != "pending") return@mapIndexed item
                progress(PreparationReport(index, emptyList(), "Copying ${index + 1} of ${items.size}: ${item.filename}", index.toFloat() / items.size, true))
                val target = File(uploads, "${item.id}-${item.filename.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
                try {
                    copies[item.id] = target to copy(Uri.parse(item.uri), target)
                    item
                } catch (error: CancellationException) {
                    target.delete()
                    throw error
                } catch (error: Exception) {
                    target.delete()
                    item.copy(state = "failed", error = "Could not read ${item.filename}. Select it again.")
                }
            }
        } catch (error: CancellationException) {
            withContext(NonCancellable) { copies.values.forEach { it.first.delete() }; forget(batch) }
            throw error
        }
        progress(PreparationReport(copies.size, emptyList(), "Creating upload receipts", 1f, false))
        val targets = JsonArray(batch.targets.map { JsonPrimitive(it) }).toString()
        items = items.map { item ->
            val (file, checksum) = copies[item.id] ?: return@map item
            api.dao.insertUpload(PendingUpload(item.id, batch.user, batch.space, item.filename, item.mime ?: "application/octet-stream",
                file.length(), checksum, targets, batch.album, file.path))
            UploadWorker.schedule(application, item.id)
            item.copy(state = "queued")
        }
        batch.copy(items = items).also { save(it) }
    }

    /** Copies the picked file and gives its SHA-256 in lowercase hex. */
    private suspend fun copy(uri: Uri, target: File): String {
        uploads.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        val input = application.contentResolver.openInputStream(uri) ?: error("unreadable")
        input.use { source ->
            target.outputStream().use { sink ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    kotlin.coroutines.coroutineContext.ensureActive()
                    val read = source.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    sink.write(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Drops the batch and the copies that no receipt owns yet. */
    private fun remove(batch: OriginalBatch) {
        batch.items.filter { it.state != "queued" }.forEach { item -> uploads.listFiles { f -> f.name.startsWith(item.id) }?.forEach { it.delete() } }
        forget(batch)
    }

    @Synchronized private fun forget(batch: OriginalBatch) {
        batches.remove(batch.id)
        File(folder, "${batch.id}.json").delete()
    }

    @Synchronized private fun save(batch: OriginalBatch) {
        batches[batch.id] = batch
        folder.mkdirs()
        File(folder, "${batch.id}.json").writeText(encode(batch).toString())
    }

    private fun encode(batch: OriginalBatch) = JsonObject(mapOf(
        "id" to JsonPrimitive(batch.id), "user" to JsonPrimitive(batch.user), "generation" to JsonPrimitive(batch.generation),
        "endpoint" to JsonPrimitive(batch.endpoint), "space" to JsonPrimitive(batch.space),
        "targets" to JsonArray(batch.targets.map { JsonPrimitive(it) }), "album" to JsonPrimitive(batch.album),
        "created" to JsonPrimitive(batch.created),
        "items" to JsonArray(batch.items.map { item -> JsonObject(mapOf(
            "id" to JsonPrimitive(item.id), "uri" to JsonPrimitive(item.uri), "filename" to JsonPrimitive(item.filename),
            "mime" to JsonPrimitive(item.mime), "state" to JsonPrimitive(item.state), "error" to JsonPrimitive(item.error),
            "ownsGrant" to JsonPrimitive(item.ownsGrant))) }),
    ))

    private fun decode(value: JsonObject): OriginalBatch {
        fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
        fun JsonObject.optional(key: String) = get(key)?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull
        return OriginalBatch(value.text("id"), value.text("user"), value.getValue("generation").jsonPrimitive.long, value.text("endpoint"),
            value.text("space"), value.getValue("targets").jsonArray.map { it.jsonPrimitive.content }, value.optional("album"),
            value.getValue("created").jsonPrimitive.long,
            value.getValue("items").jsonArray.map { it.jsonObject }.map { item ->
                PreparingOriginal(item.text("id"), item.text("uri"), item.text("filename"), item.optional("mime"), item.text("state"),
                    item.optional("error"), item.getValue("ownsGrant").jsonPrimitive.boolean)
            })
    }
}
