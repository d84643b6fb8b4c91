package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Album

internal suspend fun showTrash(
    model: PhoneModel,
    viewingAlbum: MutableState<Album?>
) {
    // The open album is cleared before the trash library loads.
    viewingAlbum.value = null
    model.showLibrary(
        LibraryScope.Trash,
    )
}
