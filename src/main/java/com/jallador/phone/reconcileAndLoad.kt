/*
 * Reconciles the upload identity first, then loads the model with false.
 */
package com.jallador.phone

internal suspend fun reconcileAndLoad(model: PhoneModel) {
    model.api.reconcileUploadIdentity()
    model.load(false)
}
