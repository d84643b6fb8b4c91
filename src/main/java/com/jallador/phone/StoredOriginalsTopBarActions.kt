/*
 * Supplies the refresh control for the stored-originals top bar as a composable RowScope lambda
 * object. Compact layouts get an icon button and others get a text button. Either one, when
 * enabled, calls runStoredOriginals with the screen's shared state holders and a refresh callback.
 * That callback forwards those holders to refreshStoredOriginals together with the Api it is
 * handed. The mutable states are owned by the caller and only read or passed through here, so the
 * top bar and the screen see the same values.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jallador.core.Api
import com.jallador.core.StoredOriginal
import com.jallador.core.StoredOriginalPage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState and MutableIntState parameter is shared by reference with the caller, so any
 * write made through them is seen wherever the caller reads them.
 */
internal class StoredOriginalsTopBarActions(
    private val compactActions: Boolean,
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
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // Both branches build the same onClick and differ only in button style, so any change to
        // the run or refresh arguments has to be made in both.
        if (compactActions) {
                // Reading busy.value during composition subscribes this row to it, so the button
                // disables and re-enables whenever that state flips.
                IconButton(
                    enabled = !busy.value,
                    onClick = remember(scope, alive, api, user, activity, space) {
                        {
                            // remember keeps this lambda until scope, alive, api, user, activity
                            // or space changes. Generation, endpoint and the state holders are
                            // read through the instance captured when the lambda was built, so a
                            // new instance that differs only in those keeps the earlier lambda.
                            runStoredOriginals(
                                scope,
                                busy,
                                error,
                                notice,
                                operation,
                                activity,
                                alive,
                                api,
                                user,
                                generation,
                                endpoint,
                                refresh = { operationApi ->
                                    refreshStoredOriginals(
                                        page = page,
                                        user = user,
                                        generation = generation,
                                        endpoint = endpoint,
                                        space = space,
                                        alive = alive,
                                        api = api,
                                        originals = originals,
                                        loadedPages = loadedPages,
                                        operationApi = operationApi,
                                    )
                                },
                            )
                        }
                    },
                ) {
                    // contentDescription gives the icon-only button the same accessible label that
                    // the text variant shows.
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                }
            } else {
                TextButton(
                    enabled = !busy.value,
                    onClick = remember(scope, alive, api, user, activity, space) {
                        {
                            // The refresh callback receives the Api that runStoredOriginals passes
                            // in as operationApi, while api stays the one held by this object.
                            runStoredOriginals(
                                scope,
                                busy,
                                error,
                                notice,
                                operation,
                                activity,
                                alive,
                                api,
                                user,
                                generation,
                                endpoint,
                                refresh = { operationApi ->
                                    refreshStoredOriginals(
                                        page = page,
                                        user = user,
                                        generation = generation,
                                        endpoint = endpoint,
                                        space = space,
                                        alive = alive,
                                        api = api,
                                        originals = originals,
                                        loadedPages = loadedPages,
                                        operationApi = operationApi,
                                    )
                                },
                            )
                        }
                    },
                ) { Text("Refresh") }
            }
    }
}
