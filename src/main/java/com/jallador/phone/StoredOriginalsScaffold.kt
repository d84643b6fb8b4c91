/*
 * Lays out the stored-originals screen as a Material3 Scaffold. The top bar is a
 * StoredOriginalsTopBar, and the body is a StoredOriginalsContent placed inside the Scaffold's
 * padding. Both are built from the same shared state objects, so a change made through one shows
 * up in the other on recomposition. The top bar receives compactActions and onClose plus the
 * states it needs to reload pages. The content receives the states for the per-entry actions:
 * onChange, folder, saved, savedMatchesUpload and deleting.
 */
package com.jallador.phone

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Only forwards its references. All shared data lives in the MutableState objects it passes on, so
 * recreating this class on recomposition keeps nothing and loses nothing.
 */
internal class StoredOriginalsScaffold(
    private val compactActions: Boolean,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val alive: AtomicBoolean,
    private val api: Api,
    private val user: String,
    private val activity: MainActivity,
    private val space: String,
    private val busy: MutableState<Boolean>,
    private val page: MutableState<StoredOriginalPage?>,
    private val generation: Long,
    private val endpoint: String,
    private val originals: MutableState<List<StoredOriginal>>,
    private val loadedPages: MutableIntState,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val operation: MutableState<OriginalOperation?>,
    private val onChange: () -> Unit,
    private val folder: File,
    private val saved: MutableState<Pair<StoredOriginal, File>?>,
    private val savedMatchesUpload: MutableState<Boolean?>,
    private val deleting: MutableState<StoredOriginal?>,
) {
    /**
     * A fresh top bar and content object are built and invoked each time their lambdas run.
     */
    @Composable
    operator fun invoke() {
                // The padding given to the content lambda accounts for the top bar's height.
                // StoredOriginalsContent applies it first, so the list starts below the bar.
                Scaffold(
                    topBar = {
                        StoredOriginalsTopBar(
                            compactActions,
                            onClose,
                            scope,
                            alive,
                            api,
                            user,
                            activity,
                            space,
                            busy,
                            page,
                            generation,
                            endpoint,
                            originals,
                            loadedPages,
                            error,
                            notice,
                            operation
                        )()
                    }
                ) { padding ->
                    StoredOriginalsContent(
                        activity,
                        scope,
                        alive,
                        api,
                        user,
                        space,
                        onChange,
                        folder,
                        page,
                        busy,
                        operation,
                        notice,
                        error,
                        originals,
                        generation,
                        endpoint,
                        saved,
                        savedMatchesUpload,
                        loadedPages,
                        deleting
                    )(padding)
                }
    }
}
