/*
 * PhoneModel keeps the phone screen's state in a StateFlow and runs the preparation of selected
 * original files as batches. stage clears the space's previous batch, creates a new one and starts
 * it, while recoverPreparation resumes a pending batch that matches the current context.
 * preparationToken records which batch is running, so overlapping runs cannot clear the preparing
 * flag early. Preparation reports are cached by user, account generation and space.
 */
package com.jallador.phone

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class PhoneModel(application: Application) : AndroidViewModel(application) {
    // Id of the batch whose preparation is running; null when none is.
    private var preparationToken: String? = null
    private val api: Api = RemoteApi(application.applicationContext)
    val state = MutableStateFlow(PhoneState())
    private val originalPreparations = OriginalPreparations(application.applicationContext, api, false)
    private val preparationReports = mutableMapOf<PreparationContext, PreparationReport>()

    // Resumes the first pending batch that belongs to the current context, unless one is already running.
    private fun recoverPreparation() {
        if (preparationToken != null) return
        val batch = originalPreparations.all().firstOrNull { originalPreparations.matches(it) && it.pending }
        if (batch != null) {
            prepareOriginals(batch)
        }
    }

    private fun prepareOriginals(batch: OriginalBatch) {
        val token = batch.id
        // The token is set before the work starts, so a run that ends after a newer one has begun
        // skips the cleanup in its finally block.
        preparationToken = token
        state.value = state.value.copy(preparing = true)
        action(false) {
            try {
                val result = originalPreparations.perform(batch)
                // Reports are restored only when matches accepts the finished result.
                if (originalPreparations.matches(result)) {
                    restorePreparationReports()
                }
            } finally {
                // Only the most recently started preparation may clear the flag.
                if (preparationToken == token) {
                    preparationToken = null
                    state.value = state.value.copy(preparing = false)
                }
            }
        }
    }

    fun stage(uris: List<Uri>, frames: List<String>, albumId: String?): Boolean {
        if (uris.isEmpty()) return false
        // While a batch runs, new picks are refused with an error message and are not queued.
        if (state.value.preparing) {
            state.value = state.value.copy(
                error = "Originals are still being prepared. Wait for them to finish, then choose your files again."
            )
            return false
        }
        // Without a session this returns false and sets no error.
        if (api.session == null) return false
        return try {
            // The space's previous batch is dismissed before the new one is created.
            originalPreparations.dismiss(state.value.spaceId)
            val batch = originalPreparations.create(uris, state.value.spaceId, frames, albumId)
            // The key comes from the new batch's own fields, so any old report for that context is
            // dropped.
            preparationReports.remove(PreparationContext(batch.user, batch.generation, batch.space))
            state.value = state.value.copy(preparationReport = null)
            prepareOriginals(batch)
            true
        } catch (e: Exception) {
            state.value = state.value.copy(
                error = e.message ?: "Could not save your selected originals. Free storage and try again."
            )
            false
        }
    }

    fun dismissPreparation() {
        originalPreparations.dismiss(state.value.spaceId)
        val id = api.session?.user?.id
        // With no signed-in user the cache is left alone, but the visible report is still cleared.
        if (id != null) {
            preparationReports.remove(PreparationContext(id, api.accountGeneration, state.value.spaceId))
        }
        state.value = state.value.copy(preparationReport = null)
    }

    internal class Action(
        val epoch: Long,
        val generation: Long,
        val acceptsSignIn: Boolean,
        val cancelOnSpaceChange: Boolean
    ) {
        var job: Job? = null
    }

    /**
     * As a data class it compares by value, so a freshly built key removes the matching entry.
     */
    private data class PreparationContext(
        val user: String,
        val generation: Long,
        val space: String
    )
}
