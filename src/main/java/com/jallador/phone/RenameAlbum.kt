/*
 * Renames one album with a PATCH that carries the submitted name, then refreshes the whole model.
 */
package com.jallador.phone

import com.jallador.core.Album
import com.jallador.core.j
import com.jallador.core.objectOf

class RenameAlbum(
    private val model: PhoneModel,
    private val album: Album
) {
    suspend operator fun invoke(fields: Map<String, String>){
        model.api.raw("albums/${album.id}", "PATCH", objectOf("name" to j(fields.getValue("name"))))
        model.refresh()
    }
}
