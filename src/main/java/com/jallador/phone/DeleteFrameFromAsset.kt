/*
 * Unlinks an asset from a frame by sending the frame id in a DELETE body, with no local state
 * refreshed afterwards.
 */
package com.jallador.phone

import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.j
import com.jallador.core.objectOf

suspend fun deleteFrameFromAsset(model: PhoneModel, asset: Asset, frame: Frame) {
    model.api.raw("assets/${asset.id}/frames", "DELETE", objectOf("frameId" to j(frame.id)))
}
