/*
 * Suspends while the model switches to the All library scope.
 */
package com.jallador.phone

internal suspend fun showAllLibrary(model: PhoneModel) {
    model.showLibrary(LibraryScope.All)
}
