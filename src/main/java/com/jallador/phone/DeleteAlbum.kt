/*
 * Deletes one album on the server, then leaves its view, shows the whole library and reloads the
 * albums.
 */
package com.jallador.phone

import com.jallador.core.Album

class DeleteAlbum(
    private val model: PhoneModel,
    private val album: Album,
    private val onViewAlbum: (String?) -> Unit,
) {
    suspend operator fun invoke(fields: Map<String, String>) {
        // Any other confirm value, or none at all, throws before the request is sent.
        require(fields["confirm"] == "DELETE")
        model.api.raw("albums/${album.id}", "DELETE")
        onViewAlbum(null)
        model.showLibrary(LibraryScope.All)
        model.refreshAlbums()
    }
}
