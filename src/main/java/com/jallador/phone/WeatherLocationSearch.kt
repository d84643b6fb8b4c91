/*
 * Searches the server for weather locations for one frame and decodes the JSON reply into
 * WeatherLocation values.
 */
package com.jallador.phone

import com.jallador.core.Frame
import com.jallador.core.WeatherLocation

import java.net.URLEncoder

import kotlinx.serialization.json.decodeFromJsonElement

private class WeatherLocationSearch(
    private val model: PhoneModel,
    private val frame: Frame,
) {
    suspend operator fun invoke(query: String): List<WeatherLocation> {
        val json = model.api.json
        // The query is URL-encoded as form data, so "New York" is sent as "New+York".
        val element = model.api.raw(
            "frames/${frame.id}/weather/locations?q=${URLEncoder.encode(query, "UTF-8")}",
            auth = false,
        )
        return json.decodeFromJsonElement(element)
    }
}
