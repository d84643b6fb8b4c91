/*
 * Keeps the phone's screen state in a flow and rebuilds the library list by walking server pages
 * with a cursor. refresh starts three lanes in one scope and returns once all of them finish. A
 * library read records a request number and the account generation before it starts, and publishes
 * only if neither has changed by the end.
 */
package com.jallador.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.Asset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhoneModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val state = MutableStateFlow(PhoneState(mediaFailures = memory.failures(), spaceId = memory.spaceId))
    /**
     * Every library read increments this counter, and a read publishes only while it still holds
     * the latest number.
     */
    private var browseRequest = 0

    suspend fun refresh(): Unit = coroutineScope {
        // The three lanes run concurrently within this scope.
        launch { refreshFirst() }
        launch { refreshSecond() }
        launch { refreshThird() }
    }

    internal suspend fun refreshLibrary(headOnly: Boolean = false) {
        val snapshot = state.value
        if (snapshot.spaceId.isEmpty()) return

        // A newer library read supersedes this one.
        val request = ++browseRequest
        val generation = api.accountGeneration

        // The pages are accumulated and published only once the walk is complete.
        val accumulated = ArrayList<Asset>()
        var cursor: String? = null
        // Detects a cursor the server returns twice.
        val seen = LinkedHashSet<String>()
        // A full read refetches as many pages as were already loaded, with at least one. With
        // loadedPages 3 it fetches up to three pages and stops early when the cursor runs out.
        val pages = if (headOnly) 1 else snapshot.loadedPages.coerceAtLeast(1)
        var index = 0
        while (index < pages) {
            val page = page(snapshot, cursor)
            accumulated.addAll(page.items)
            cursor = page.nextCursor
            if (cursor == null) break
            if (!seen.add(cursor)) {
                throw IllegalStateException("Please refresh your memories and try again.")
            }
            index++
        }

        // Publish only if no newer read started and the account did not change meanwhile.
        if (browseRequest == request && api.accountGeneration == generation) {
            // A head-only refresh of a deeper library keeps the previously loaded tail and its cursor.
            val keepTail = headOnly && snapshot.loadedPages > 1 && cursor != null
            // distinctBy keeps the first copy of each id, so fresh head items win over older
            // copies in the tail.
            val out = if (keepTail) accumulated + snapshot.assets else accumulated
            state.value = state.value.copy(
                assets = out.distinctBy { it.id },
                cursor = if (keepTail) snapshot.cursor else cursor,
            )
        }
    }

}
