/*
 * Deletes the account, passing the text from the confirm field.
 */
package com.jallador.phone

internal suspend fun confirmDeleteAccount(
    model: PhoneModel,
    fields: Map<String, String>
) {
    model.deleteAccount(fields.getValue("confirm"))
}
