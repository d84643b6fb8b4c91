package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallador.core.Album
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf

/**
 * Each card keeps no state of its own; it acts only by writing viewingAlbum or prompt and by
 * sending the sync request.
 */
class AlbumCardContent(
    private val album: Album,
    private val model: PhoneModel,
    private val viewingAlbum: MutableState<Album?>,
    private val prompt: MutableState<Prompt?>,
    private val frames: List<Frame>,
) {
    @Composable
    fun ColumnScope.Content() {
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
                TextButton(onClick = { model.action { viewingAlbum.value = album } }) {
                    Text("Open")
                }
                // Frame choices are mapped from frames when Sync is clicked, as id-to-name pairs;
                // an empty list gives a prompt with no options.
                TextButton(onClick = {
                    prompt.value = Prompt(
                        title = "Sync album",
                        fields = listOf(
                            Field("frameId", "Frame", options = frames.map { it.id to it.name }),
                        ),
                        onSubmit = { d ->
                            model.api.raw("frames/${d.getValue("frameId")}/albums", "POST", objectOf("albumId" to j(album.id)))
                        },
                    )
                }) { 
                    Text("Sync") 
                }
            }
        }
    }
}
