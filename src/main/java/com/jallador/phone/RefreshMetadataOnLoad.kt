/*
 * Delegates directly to refreshMetadata; internal, unlike the other refresh wrappers here.
 */
package com.jallador.phone

internal suspend fun PhoneModel.refreshMetadataOnLoad() {
    refreshMetadata()
  }
