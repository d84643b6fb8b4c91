/*
 * Claims a frame by posting the entered code and name to frames/claim, then shows a confirmation
 * prompt and reloads the model. The private overload takes a nullable message instead.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.j
import com.jallador.core.objectOf

internal suspend fun claimFrame(
    model: PhoneModel,
    fields: Map<String, String>,
    message: MutableState<String>
) {
    // getValue throws on a missing code or name field, before any request is sent.
    model.api.raw(
        "frames/claim",
        "POST",
        objectOf(
            "code" to j(fields.getValue("code")),
            "name" to j(fields.getValue("name"))
        ),
    )
    message.value = "Confirm this account on the frame."
    model.load()
}

private suspend fun claimFrame(model: PhoneModel, message: MutableState<String?>, fields: Map<String, String>) {
    model.api.raw("frames/claim", "POST", objectOf("code" to j(fields.getValue("code")), "name" to j(fields.getValue("name"))))
    message.value = "Confirm on the frame."
    model.load()
}
