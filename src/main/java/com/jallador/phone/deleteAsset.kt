/*
 * Removes an asset from an album by sending its id in a DELETE body, then refreshes the model.
 */
package com.jallador.phone

import com.jallador.core.Asset
import com.jallador.core.j
import com.jallador.core.objectOf

internal suspend fun deleteAsset(
    model: PhoneModel,
    album: String,
    asset: Asset
) {
    model.api.raw(
        "albums/$album/assets",
        "DELETE",
        objectOf(
            "assetId" to j(asset.id)
        ),
    )
    model.refresh()
}
