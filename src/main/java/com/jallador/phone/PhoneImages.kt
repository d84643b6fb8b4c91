/*
 * Shows an asset's thumbnail through Coil, building a request only for a signed-in user and a
 * viewable asset.
 */
package com.jallador.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jallador.core.Api
import com.jallador.core.Asset
import com.jallador.core.sha256

@Composable
fun CloudPhoto(api: Api, asset: Asset, modifier: Modifier, scale: ContentScale = ContentScale.Fit, decorative: Boolean = false) {
    val context = LocalContext.current
    val userId = api.session?.user?.id
    val generation = api.accountGeneration
    val endpoint = api.baseUrl
    // Every value read inside the block is a remember key, so a change in session, account
    // generation, endpoint or asset fields rebuilds the request.
    val request = remember(context, api, userId, generation, endpoint, asset.id, asset.spaceId, asset.thumbnailKey, asset.displayChecksum, asset.state, asset.canViewMedia) {
        // A null canViewMedia still counts as viewable; otherwise AsyncImage gets a null model.
        if (userId == null || asset.canViewMedia == false || asset.state !in listOf("ready", "trashed")) null
        else {
            // A different user, generation or thumbnail yields a different key, so cached images
            // aren't reused across accounts.
            val cacheKey = sha256(listOf(endpoint, userId, generation, asset.spaceId, asset.id, asset.thumbnailKey, asset.displayChecksum).joinToString("|").encodeToByteArray())
            ImageRequest.Builder(context).data(Thumbnail(api, userId, generation, endpoint, asset.id)).memoryCacheKey(cacheKey).diskCacheKey(cacheKey).build()
        }
    }
    // Decorative images get no content description; otherwise an empty caption falls back to the
    // filename.
    AsyncImage(
        model = request,
        contentDescription = if (decorative) null else asset.caption.ifEmpty { asset.filename },
        modifier = modifier,
        contentScale = scale
    )
}
