/*
 * Click callback that marks an album as being viewed and asks the model to show that album's
 * library scope.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Album

private class AlbumOpenAction(private val entry: Album, private val model: PhoneModel, private val viewingAlbum: MutableState<Album?>) : () -> Unit {
    override fun invoke() { viewingAlbum.value = entry; model.action { model.showLibrary(LibraryScope.InAlbum(entry.id)) } }
}
