/*
 * Draws a Delete text button for one stored original. Tapping it clears the pending-delete slot,
 * then passes the item, the "delete" label and every shared state holder to action.
 */
package com.jallador.phone

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * The button keeps no state of its own. It writes only deleting and forwards the other holders as
 * they are, so any changes made through them reach the caller's state.
 */
@Composable
private fun DeleteOriginalButton(
    scope: CoroutineScope, alive: AtomicBoolean, api: Api, user: String, activity: MainActivity,
    space: String, onChange: () -> Unit, item: StoredOriginal, deleting: MutableState<StoredOriginal?>,
    generation: Long, endpoint: String, saved: MutableState<Pair<StoredOriginal, File>?>,
    savedMatchesUpload: MutableState<Boolean>, page: MutableState<StoredOriginalPage?>,
    originals: MutableState<List<StoredOriginal>>, loadedPages: MutableIntState,
    busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>,
    operation: MutableState<OriginalOperation?>,
) {
    // deleting is set to null before action runs, so the item is no longer marked even if action
    // throws.
    TextButton({ deleting.value = null; action(space, user, generation, onChange, alive, api, endpoint, saved, savedMatchesUpload, page, originals, loadedPages, scope, busy, error, notice, operation, activity, item, "delete") }) { Text("Delete") }
}
