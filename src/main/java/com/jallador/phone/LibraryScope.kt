package com.jallador.phone

/** What the library screen is currently looking at. */
sealed interface LibraryScope {
    data object All : LibraryScope
    data object Submissions : LibraryScope
    data object Trash : LibraryScope
    /**
     * Only this case carries data, so two InAlbum scopes are equal when their ids match.
     */
    data class InAlbum(val id: String) : LibraryScope
}
