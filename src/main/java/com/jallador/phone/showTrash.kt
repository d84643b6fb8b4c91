/*
 * Clears the viewed album through the callback, then shows the trash library.
 */
package com.jallador.phone

internal suspend fun showTrash(
    model: PhoneModel,
    onViewAlbum: (String?) -> Unit
) {
    onViewAlbum(null)
    model.showLibrary(
        LibraryScope.Trash,
    )
}
