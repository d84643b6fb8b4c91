/*
 * Drops a failed pending upload from the model by its id.
 */
package com.jallador.phone

import com.jallador.core.PendingUpload

internal suspend fun discardFailedUpload(model: PhoneModel, item: PendingUpload) {
    model.removeFailedUpload(item.id)
}
