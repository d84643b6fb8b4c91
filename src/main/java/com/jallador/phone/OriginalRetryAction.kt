/*
 * Captures every piece of session, UI and list state that action needs for one stored original and
 * exposes it as a no-argument callback. Invoking it forwards all of that state to action, together
 * with the item and the fixed name "retry".
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal class OriginalRetryAction(
  private val item: StoredOriginal,
  private val space: String,
  private val user: String,
  private val generation: Long,
  private val onChange: () -> Unit,
  private val alive: AtomicBoolean,
  private val api: Api,
  private val endpoint: String,
  private val saved: MutableState<Pair<StoredOriginal, File>?>,
  private val savedMatchesUpload: MutableState<Boolean>,
  private val page: MutableState<StoredOriginalPage?>,
  private val originals: MutableState<List<StoredOriginal>>,
  private val loadedPages: MutableIntState,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val operation: MutableState<OriginalOperation>,
  private val activity: MainActivity,
) : () -> Unit {
  /**
   * The argument order must match action's parameters exactly, because most of them share a type;
   * the item and the "retry" string come last, after the shared session and UI states.
   */
  override fun invoke() = action(space, user, generation, onChange, alive, api, endpoint, saved, savedMatchesUpload, page, originals, loadedPages, scope, busy, error, notice, operation, activity, item, "retry")
}
