/*
 * Fills a frame screen's content and member lists from the server, skipping the member fetch when
 * the frame's role is contributor.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Asset
import com.jallador.core.Frame
import com.jallador.core.Member
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun loadFrameData(model: PhoneModel, frame: Frame, content: MutableState<List<Asset>>, members: MutableState<List<Member>>) {
    // Failures are swallowed, so a failed member fetch still leaves the new content in place.
    runCatching {
        content.value = model.api.json.decodeFromJsonElement(model.api.raw("frames/${frame.id}/content", "GET", null, false))
        if (frame.role != "contributor") members.value = model.api.json.decodeFromJsonElement(model.api.raw("frames/${frame.id}/members", "GET", null, false))
    }
}
