package com.jallador.phone

/**
 * Unlike showTrash, this leaves any open album as it is and only switches scope.
 */
internal suspend fun showAll(model: PhoneModel) {
    model.showLibrary(
        LibraryScope.All,
    )
}
