/*
 * Renders one album as an outlined card, with its name on top and a right-aligned row holding Open
 * and Sync buttons. Open hands control to AlbumOpenAction, built from the album, model and view
 * callback. Sync passes the caller a Prompt whose single frame choice drives a POST that links
 * this album to the chosen frame.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallador.core.Album
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf

/**
 * Each card keeps no state of its own; it acts only by opening the album, setting a prompt and by
 * sending the sync request.
 */
@Composable
fun AlbumTile(
    album: Album,
    model: PhoneModel,
    onViewAlbum: (String?) -> Unit,
    frames: List<Frame>,
    onPrompt: (Prompt) -> Unit,
    state: PhoneState,
) {
    OutlinedCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(album.name)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // A new AlbumOpenAction is built on each recomposition and passed directly as the
                // click handler, so it must be callable with no arguments.
                TextButton(onClick = AlbumOpenAction(album, model, onViewAlbum)) {
                    Text("Open")
                }
                // The action runs only after the prompt is submitted. getValue throws unless the
                // submitted map holds the "frameId" key declared by the Field. Choosing frame "f1"
                // posts albumId to frames/f1/albums. Sync is disabled while busy; Open never is.
                TextButton(onClick = {
                    onPrompt(Prompt(
                        title = "Sync album",
                        fields = listOf(
                            Field("frameId", "Frame", choices = frames.map { it.id to it.name }),
                        ),
                        action = { fields ->
                            model.api.raw("frames/${fields.getValue("frameId")}/albums", "POST", objectOf("albumId" to j(album.id)))
                        },
                    ))
                }, enabled = !state.busy) {
                    Text("Sync")
                }
            }
        }
    }
}
