/*
 * Turns a nullable frame state into a string for Compose saved-state, in the JSON form
 * FrameStateRestorer decodes.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaverScope
import com.jallador.core.Frame
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Save half of the detail state saver: stores the frame as JSON.
internal class FrameStateSaver(private val json: Json) : (SaverScope, MutableState<Frame?>) -> String {
    /**
     * A null frame encodes as JSON null; the scope is not used.
     */
    override fun invoke(scope: SaverScope, value: MutableState<Frame?>) =
        json.encodeToString(json.serializersModule.serializer<Frame?>(), value.value)
}
