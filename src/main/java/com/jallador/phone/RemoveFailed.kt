/*
 * Removes a failed pending upload from the model using its id.
 */
package com.jallador.phone

import com.jallador.core.PendingUpload

private suspend fun removeFailed(model: PhoneModel, item: PendingUpload) = model.removeFailedUpload(item.id)
