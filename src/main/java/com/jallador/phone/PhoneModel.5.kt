package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.PendingUpload
import com.jallador.core.Upload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * ViewModel whose state flow supplies the signed-in user and current space that syncUploads reads
 * while it talks to the server and local upload table through api.
 */
class PhoneModel(app: Application) : AndroidViewModel(app) {

    private val api = Api(app)

    val state = MutableStateFlow(PhoneState())

    // Checks uploads still processing on the server and marks them ready or failed locally.
    // Stops as soon as the account generation changes, so a switched account is left alone.
    internal suspend fun syncUploads() {
        val user = state.value.boot?.user?.id ?: return
        // Captured once, so each later comparison with api.accountGeneration detects an account
        // switch during the sync.
        val generation = api.accountGeneration
        // Only rows with a server uploadId can be looked up; a processing row whose uploadId is
        // null is skipped.
        val awaiting = api.dao.pending(user).filter { it.state == "processing" && it.uploadId != null }
        if (awaiting.isEmpty()) return

        val json = api.json
        // One listing call, keyed by id, lets most pending rows be resolved by a map read.
        val uploads = json.decodeFromJsonElement<List<Upload>>(
            api.raw("uploads", userId = user, generation = generation, retry = false)
        ).associateBy { it.id }

        val complete = mutableListOf<PendingUpload>()
        for (pending in awaiting) {
            // Uploads missing from the listing are fetched one by one; a 404 means the server lost them.
            val cloud = uploads[pending.uploadId] ?: try {
                api.json.decodeFromJsonElement<Upload>(api.raw("uploads/" + pending.uploadId, useCache = false))
            } catch (e: ApiException) {
                // Any other status aborts the whole sync; a 404 gives null, which matches no
                // branch below, so that row stays processing.
                if (e.status != 404) throw e
                null
            }
            if (api.accountGeneration != generation) return
            when (cloud?.state) {
                "ready" -> complete.add(pending)
                "failed" -> {
                    // Only overwrite the row if it has not changed locally in the meantime.
                    if (api.dao.upload(pending.id) == pending) {
                        api.dao.updateUpload(pending.copy(state = "failed", error = cloud.error))
                    }
                }
            }
        }

        // The library is refreshed once, and only when a finished upload belongs to the space
        // currently shown.
        if (complete.any { it.spaceId == state.value.spaceId }) {
            refreshLibrary(true)
        }

        for (pending in complete) {
            if (api.accountGeneration != generation) continue
            // Comparing whole rows skips any upload edited locally since it was read.
            if (api.dao.upload(pending.id) != pending) continue
            api.dao.updateUpload(pending.copy(state = "ready", progress = 100, error = null))
            // onUploadReady runs on the IO dispatcher, once per upload, after its row is marked
            // ready.
            withContext(Dispatchers.IO) {
                onUploadReady(pending)
            }
        }
    }

}
