/*
 * Links an asset to a frame on the server, then refetches that frame's content and reloads the
 * model so the screen reflects the new link.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun addFrameToAsset(model: PhoneModel, asset: Asset, frame: Frame, selected: MutableState<Asset?>) {
    model.api.raw("assets/${asset.id}/frames", "POST", objectOf("frameId" to j(frame.id)))
    val content = model.api.json.decodeFromJsonElement<List<Asset>>(model.api.raw("frames/${frame.id}/content", "GET", null, false))
    val refreshed = content.firstOrNull { it.id == asset.id }
    // The selection is replaced only if it still shows this asset and the frame's content actually
    // returned it; otherwise it stays as it was.
    if (selected.value?.id == asset.id && refreshed != null) selected.value = refreshed
    model.refresh()
}
