/*
 * Delegates directly to refreshMetadata, the same call that refreshMetadataOnLoad makes.
 */
package com.jallador.phone

suspend fun PhoneModel.refreshMetadataOnRefresh() {
    refreshMetadata()
  }
