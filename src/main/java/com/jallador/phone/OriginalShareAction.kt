/*
 * Builds a no-argument callback that first calls storedTicket for one original, then offers an
 * already saved file to other apps through a system share chooser. Both stages run inside
 * runAction. Each stage is wrapped so that any exception calls clearSaved before it is rethrown,
 * which means runAction still sees the failure. The file is exposed to another app only after the
 * session check and a check that the file still exists.
 */
package com.jallador.phone

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal class OriginalShareAction(
  private val user: String,
  private val generation: Long,
  private val space: String,
  private val item: StoredOriginal,
  private val file: File,
  private val activity: MainActivity,
  private val alive: AtomicBoolean,
  private val api: Api,
  private val endpoint: String,
  private val saved: MutableState<Pair<StoredOriginal, File>?>,
  private val savedMatchesUpload: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val operation: MutableState<OriginalOperation>,
) : () -> Unit {
  override fun invoke() = runAction(scope, busy, error, notice, operation, activity, alive, api, user, generation, endpoint) {
    try {
      // The return value is not used; only whether the call throws matters here.
      storedTicket(it, user, generation, space, item)
    } catch (e: Exception) {
      clearSaved(saved, savedMatchesUpload)
      throw e
    }
    try {
      // Stops before anything is shared if the session no longer matches the captured one.
      check(current(alive, api, user, generation, endpoint))
      // The file may have been removed since it was saved; the message asks the user to download
      // again.
      check(file.isFile) { "Download this original again." }
      // The authority is the package name plus ".files", which has to match a FileProvider
      // declared for the app.
      val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
      // Read permission on the content URI goes to whichever app the user picks, and the MIME type
      // is taken from the original.
      activity.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND)
          .setType(item.mime)
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        "Save or share original",
      ))
    } catch (e: Exception) {
      // Clearing the saved state and then rethrowing drops the file reference while still letting
      // runAction report the error.
      clearSaved(saved, savedMatchesUpload)
      throw e
    }
  }
}
