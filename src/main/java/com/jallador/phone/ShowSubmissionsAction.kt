/*
 * Suspending action that clears album browsing, shows the submissions library scope, then selects
 * tab 1.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Album

private class ShowSubmissionsAction(private val model: PhoneModel, private val showAlbums: MutableState<Boolean>, private val viewingAlbum: MutableState<Album?>, private val tab: MutableIntState) : suspend () -> Unit {
    /**
     * The tab switches only after showLibrary returns.
     */
    override suspend fun invoke() { showAlbums.value = false; viewingAlbum.value = null; model.showLibrary(LibraryScope.Submissions); tab.intValue = 1 }
}
