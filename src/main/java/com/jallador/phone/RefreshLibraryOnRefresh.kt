/*
 * Delegates directly to refreshLibrary without arguments, the same as refreshLibraryOnLoad.
 */
package com.jallador.phone

suspend fun PhoneModel.refreshLibraryOnRefresh() {
    refreshLibrary()
  }
