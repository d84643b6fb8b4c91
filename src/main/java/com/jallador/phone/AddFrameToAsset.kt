/*
 * Links an asset to a frame on the server, then reloads the model so the screen reflects the new
 * link.
 */
package com.jallador.phone

import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf

suspend fun addFrameToAsset(model: PhoneModel, asset: Asset, frame: Frame) {
    model.api.raw("assets/${asset.id}/frames", "POST", objectOf("frameId" to j(frame.id)))
    model.refresh()
}
