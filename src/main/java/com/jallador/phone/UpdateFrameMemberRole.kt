/*
 * Changes a member's role on a frame, then reloads the whole model.
 */
package com.jallador.phone

import com.jallador.core.Frame
import com.jallador.core.Member
import com.jallador.core.j
import com.jallador.core.objectOf

suspend fun updateFrameMemberRole(model: PhoneModel, frame: Frame, member: Member, fields: Map<String, String>) {
    // viewAll is true only for contributors whose map has viewAll "true"; getValue throws if role
    // is absent.
    model.api.raw("frames/${frame.id}/members/${member.id}", "PATCH", objectOf("role" to j(fields.getValue("role")), "viewAll" to j(fields["role"] == "contributor" && fields["viewAll"] == "true")))
    model.load()
}
