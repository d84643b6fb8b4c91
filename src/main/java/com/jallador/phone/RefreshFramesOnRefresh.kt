/*
 * Delegates directly to refreshFrames, passing no arguments and adding no handling.
 */
package com.jallador.phone

suspend fun PhoneModel.refreshFramesOnRefresh() {
    refreshFrames()
  }
