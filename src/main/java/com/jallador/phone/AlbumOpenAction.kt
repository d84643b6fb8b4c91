/*
 * Click callback that marks an album as being viewed and asks the model to show that album's
 * library scope.
 */
package com.jallador.phone

import com.jallador.core.Album

internal class AlbumOpenAction(private val entry: Album, private val model: PhoneModel, private val onViewAlbum: (String?) -> Unit) : () -> Unit {
    override fun invoke() { onViewAlbum(entry.id); model.action { model.showLibrary(LibraryScope.InAlbum(entry.id)) } }
}
