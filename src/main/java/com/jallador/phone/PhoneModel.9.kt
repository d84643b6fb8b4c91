/*
 * Removes failed uploads and restores cached preparation reports for the phone screen, publishing
 * results through a shared state flow. Removal marks the upload row "cancelling", cancels its
 * local work, then asks the server to delete or cancel it. Afterwards it either deletes the phone
 * file and row or records why removal stopped. The signed-in user is re-checked after the network
 * call so that a user switch leaves rows untouched.
 */
package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.work.WorkManager
import com.jallador.core.Api
import com.jallador.core.j
import com.jallador.core.objectOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PhoneModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    val state = MutableStateFlow(PhoneState())
    internal val originalPreparations = OriginalPreparations(api.dao, storage, "$files/originals", api.session?.user?.id)
    private val preparationReports = mutableMapOf<PreparationContext, PreparationReport>()

    suspend fun removeFailedUpload(id: String) {
        val userId = api.session?.user?.id ?: return
        val dao = api.dao
        val upload = dao.upload(id) ?: return
        // Only the owner's uploads in a failed or cancel state pass; otherwise require throws
        // IllegalArgumentException with this message.
        require(upload.userId == userId && upload.state in listOf("failed", "cancelling", "cancel_failed")) { "This upload cannot be removed yet." }
        dao.updateUpload(upload.copy(state = "cancelling", errorMessage = null))
        // Blocks on the IO dispatcher until WorkManager reports the unique-work cancel as done,
        // before the server is contacted.
        withContext(Dispatchers.IO) { WorkManager.getInstance(getApplication()).cancelUniqueWork("upload-$id").result.get() }
        val response = try {
            // An upload with a server id is deleted directly; one without is cancelled by sending
            // its local id as the idempotency key.
            if (upload.uploadId != null) {
                api.raw("uploads/${upload.uploadId}", "DELETE").jsonObject
            } else {
                api.json.decodeFromJsonElement<JsonObject>(
                    api.raw("uploads/cancel-request", "POST", objectOf("idempotencyKey" to j(upload.id)))
                )
            }
        } catch (error: Exception) {
            // If another user signed in meanwhile, the row is left as is and the error still
            // propagates.
            if (api.session?.user?.id != userId) throw error
            dao.updateUpload(
                upload.copy(
                    state = "cancel_failed",
                    errorMessage = "Removal paused. Try removing this upload again."
                )
            )
            throw error
        }
        // The signed-in user may have changed while the request was running.
        if (api.session?.user?.id != userId) return
        // A true "cancelled" means the cloud copy is gone, so the phone file is deleted and the
        // row removed; a throwing delete keeps the row as cancel_failed for another try.
        if (response["cancelled"]?.jsonPrimitive?.boolean == true) {
            try {
                withContext(Dispatchers.IO) { File(upload.path).delete() }
            } catch (error: Exception) {
                dao.updateUpload(
                    upload.copy(
                        state = "cancel_failed",
                        errorMessage = "The cloud upload was cancelled. Try removing the phone copy again."
                    )
                )
                throw error
            }
            dao.removeUpload(id)
            return
        }
        // Otherwise the upload finished first, so the row becomes ready at 100 with the server's
        // id or the stored one, and the caller gets an IllegalStateException.
        val completedUploadId = response["uploadId"]?.jsonPrimitive?.contentOrNull ?: upload.uploadId
        dao.updateUpload(upload.copy(uploadId = completedUploadId, state = "ready", progress = 100, errorMessage = null))
        File(upload.path).delete()
        error("This upload has already completed. Manage its original in Albums.")
    }

    /**
     * Rebuilds the cache from stored reports, keeping only matching, non-pending ones with
     * failures, then republishes the current space's preparation.
     */
    private fun restorePreparationReports() {
        preparationReports.clear()
        originalPreparations.all().forEach { report ->
            if (!originalPreparations.matches(report) || report.pending || report.report.failures.isEmpty()) return@forEach
            preparationReports[PreparationContext(report.user, report.generation, report.space)] = report.report
        }
        state.value = state.value.copy(preparation = preparationFor(state.value.spaceId))
    }
}
