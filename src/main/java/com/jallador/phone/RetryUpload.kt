/*
 * Asks the server to retry an upload, then refreshes the model.
 */
package com.jallador.phone

import com.jallador.core.PendingUpload

private suspend fun retryUpload(model: PhoneModel, upload: PendingUpload) {
    model.api.raw("uploads/${upload.uploadId}/retry", "POST")
    model.refresh()
}
