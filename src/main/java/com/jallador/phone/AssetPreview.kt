/*
 * Shows an asset's display-variant video in a Media3 player embedded in Compose. The URL is
 * fetched per asset ID. Once it is set, a prepared player is built for it and handed to a
 * PlayerView with controls, and that player is released when it leaves composition or the URL
 * changes.
 */
package com.jallador.phone

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.MediaURL
import kotlinx.serialization.json.decodeFromJsonElement

@Composable
fun VideoPreview(api: Api, asset: Asset, context: Context, modifier: Modifier) {
    // Keyed on the asset ID, so switching assets clears the URL and shows nothing until the new
    // one loads.
    var url by remember(asset.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(asset.id) {
        // A failed fetch or decode is swallowed, leaving the URL null and the view empty.
        runCatching { api.json.decodeFromJsonElement<MediaURL>(api.raw("assets/${asset.id}/url?variant=display")) }
            .onSuccess { url = api.mediaUrl(it.url) }
    }
    url?.let { source ->
        val player = remember(source) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(source)); prepare()
            }
        }
        DisposableEffect(player) { onDispose { player.release() } }
        AndroidView(
            factory = {
                PlayerView(it).apply { useController = true }
            },
            update = { it.player = player },
            modifier = modifier
        )
    }
}
