/*
 * Binds one session's page, user, generation, endpoint, space, liveness flag, api and list states
 * into a suspend callback that takes an Api, so the caller supplies the request client only at
 * call time.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage
import java.util.concurrent.atomic.AtomicBoolean

internal class OriginalRefresh(
  private val page: MutableState<StoredOriginalPage?>,
  private val user: String,
  private val generation: Long,
  private val endpoint: String,
  private val space: String,
  private val alive: AtomicBoolean,
  private val api: Api,
  private val originals: MutableState<List<StoredOriginal>>,
  private val loadedPages: MutableIntState,
) : suspend (Api) -> Unit {
  /**
   * The captured api and the call-time requests are passed separately, and the last argument is
   * always true.
   */
  override suspend fun invoke(requests: Api) = refresh(page, user, generation, endpoint, space, alive, api, originals, loadedPages, requests, true)
}
