/*
 * Wraps the stored-originals screen in a full-size Material3 Surface, which provides the
 * background and content colors. Inside it sits a StoredOriginalsScaffold. The class adds no
 * behavior: every constructor value is handed on unchanged, in the order StoredOriginalsScaffold
 * expects. Callers must supply all the shared state objects here, since this is where they enter
 * the screen's chain of classes.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor value is only stored and passed on. Because the class keeps references and
 * nothing else, a new instance per recomposition still works on the same shared states.
 */
internal class StoredOriginalsSurface(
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
    @Composable
    operator fun invoke() {
                // fillMaxSize makes the surface cover all the space the caller gives it, so
                // nothing behind the screen shows through.
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The scaffold is constructed and invoked immediately, inside the surface's
                    // content lambda.
                    StoredOriginalsScaffold(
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
                        operation,
                        onChange,
                        folder,
                        saved,
                        savedMatchesUpload,
                        deleting
                    )()
                }
    }
}
