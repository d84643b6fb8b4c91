/*
 * Wraps the decoded frame in a new mutable state, so the restored state is not the instance that
 * was saved.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jallador.core.Frame
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Restore half of the detail state saver: rebuilds the state from its JSON form.
internal class FrameDetailRestorer(private val json: Json) : (String) -> MutableState<Frame?> {
    /**
     * Text saved as JSON null restores to a state holding null; malformed text throws from
     * decodeFromString.
     */
    override fun invoke(value: String) =
        mutableStateOf<Frame?>(json.decodeFromString(json.serializersModule.serializer<Frame?>(), value))
}
