/*
 * Bundles the state that refreshStoredOriginals needs into a suspend function object, so a refresh
 * can be passed to code that expects a suspend (Api) -> Unit callback.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage
import java.util.concurrent.atomic.AtomicBoolean

internal class StoredOriginalsRefreshAction(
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
    override suspend fun invoke(operationApi: Api) {
        // api is the client fixed when this object was built, while operationApi is whatever the
        // caller passes on each call. Both reach refreshStoredOriginals, and the object keeps no
        // state of its own beyond these references.
        refreshStoredOriginals(
            page = page,
            user = user,
            generation = generation,
            endpoint = endpoint,
            space = space,
            alive = alive,
            api = this.api,
            originals = originals,
            loadedPages = loadedPages,
            operationApi = operationApi,
        )
    }
}
