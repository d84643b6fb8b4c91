/*
 * Turns a nullable asset state into a string for Compose saved-state, in the JSON form
 * AssetDetailRestorer decodes.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaverScope
import com.jallador.core.Asset
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Save half of the detail state saver: stores the selected asset as JSON.
internal class AssetDetailSaver(private val json: Json) : (SaverScope, MutableState<Asset?>) -> String {
    /**
     * An empty selection encodes as JSON null; the scope is not used.
     */
    override fun invoke(scope: SaverScope, value: MutableState<Asset?>) =
        json.encodeToString(json.serializersModule.serializer<Asset?>(), value.value)
}
