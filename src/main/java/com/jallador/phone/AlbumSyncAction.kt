/*
 * Opens a form prompt to pick one of the given frames, whose submission posts this album's id to
 * that frame's albums endpoint.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Album
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf

private class AlbumSyncAction(private val frames: List<Frame>, private val model: PhoneModel, private val entry: Album, private val prompt: MutableState<Prompt?>) : () -> Unit {
    override fun invoke() {
            // Options pair frame ids with names; the submitted id becomes the URL path segment.
            prompt.value = Prompt("Sync album", listOf(
                Field("frameId", "Frame", choices = frames.map { it.id to it.name })
            ), action = { fields ->
                model.api.raw("frames/${fields.getValue("frameId")}/albums", "POST",
                    objectOf("albumId" to j(entry.id)))
            })
    }
}
