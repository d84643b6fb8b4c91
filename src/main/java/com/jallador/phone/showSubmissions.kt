/*
 * Switches the UI to the submissions library on tab index 1, first clearing any album being
 * viewed.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jallador.core.Album

internal suspend fun showSubmissions(
    model: PhoneModel,
    viewingAlbum: MutableState<Album?>,
    tab: MutableIntState
) {
    viewingAlbum.value = null
    model.showLibrary(
        LibraryScope.Submissions,
    )
    tab.intValue = 1
}
