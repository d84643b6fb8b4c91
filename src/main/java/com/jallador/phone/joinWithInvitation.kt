/*
 * Joins a family with the text entered in the invitation field.
 */
package com.jallador.phone

internal suspend fun joinWithInvitation(
    model: PhoneModel,
    fields: Map<String, String>
) {
    model.joinFamily(fields.getValue("invitation"))
}
