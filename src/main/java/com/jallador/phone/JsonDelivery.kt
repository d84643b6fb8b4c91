/*
 * Turns a JSON array string into FrameDelivery items with one shared parser that skips unknown
 * keys.
 */
package com.jallador.phone

import com.jallador.core.FrameDelivery
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal object JsonDelivery {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Malformed input makes decodeFromString throw rather than return an empty list.
     */
    fun decode(value: String): List<FrameDelivery> = json.decodeFromString(value)
}
