/*
 * Builds a no-argument callback that recovers the stored file for one original into a folder
 * through runAction, then records the result as the saved file. The work runs in the block passed
 * to runAction, which receives the Api as it. The block calls clearSaved before recovering and
 * writes new state only after the cancellation and session checks pass. It then stores the
 * original paired with its recovered file, along with whether that file matches the upload.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class OriginalSaveAction(
  private val user: String,
  private val generation: Long,
  private val space: String,
  private val item: StoredOriginal,
  private val folder: File,
  private val saved: MutableState<Pair<StoredOriginal, File>?>,
  private val savedMatchesUpload: MutableState<Boolean>,
  private val alive: AtomicBoolean,
  private val api: Api,
  private val endpoint: String,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val operation: MutableState<OriginalOperation>,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() = runAction(scope, busy, error, notice, operation, activity, alive, api, user, generation, endpoint) {
    clearSaved(saved, savedMatchesUpload)
    val recovered = recoverStoredFile(it, user, generation, space, item, folder)
    // Throws here if the coroutine was cancelled during recovery, so no state is written.
    coroutineContext.ensureActive()
    // Drop the result if the session changed while the file was being recovered.
    check(current(alive, api, user, generation, endpoint))
    // Pairing the original with its file lets later actions tell which item the file belongs to.
    setSaved(saved, item to recovered.file)
    setSavedMatchesUpload(savedMatchesUpload, recovered.matchesUpload)
  }
}
