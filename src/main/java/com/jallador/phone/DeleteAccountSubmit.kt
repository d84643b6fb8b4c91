/*
 * Submit handler that hands the form's confirm value to the model's account deletion.
 */
package com.jallador.phone

private class DeleteAccountSubmit(private val model: PhoneModel) : suspend (Map<String, String>) -> Unit {
    override suspend fun invoke(fields: Map<String, String>) { model.deleteAccount(fields.getValue("confirm")) }
}
