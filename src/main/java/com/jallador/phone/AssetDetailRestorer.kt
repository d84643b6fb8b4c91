/*
 * Wraps the decoded asset in a new mutable state, so the restored state is not the instance that
 * was saved.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jallador.core.Asset
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Restore half of the detail state saver: rebuilds the state from its JSON form.
internal class AssetDetailRestorer(private val json: Json) : (String) -> MutableState<Asset?> {
    /**
     * Text saved as JSON null restores to a state holding null; malformed text throws from
     * decodeFromString.
     */
    override fun invoke(value: String) =
        mutableStateOf<Asset?>(json.decodeFromString(json.serializersModule.serializer<Asset?>(), value))
}
