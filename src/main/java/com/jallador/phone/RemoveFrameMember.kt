/*
 * Removes a member from a frame by sending a remove flag through PATCH, then refetches the member
 * list into the caller's state.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.Frame
import com.jallador.core.Member
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun removeFrameMember(model: PhoneModel, frame: Frame, member: Member, members: MutableState<List<Member>>) {
    model.api.raw("frames/${frame.id}/members/${member.id}", "PATCH", objectOf("remove" to j(true)))
    // If either request throws, the exception reaches the caller and the list keeps its old value.
    members.value = model.api.json.decodeFromJsonElement(model.api.raw("frames/${frame.id}/members", "GET", null, false))
}
