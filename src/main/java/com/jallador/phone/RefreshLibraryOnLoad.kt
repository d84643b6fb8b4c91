/*
 * Delegates directly to refreshLibrary without arguments, adding no other behavior.
 */
package com.jallador.phone

suspend fun PhoneModel.refreshLibraryOnLoad() {
    refreshLibrary()
  }
