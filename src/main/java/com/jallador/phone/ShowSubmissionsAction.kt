/*
 * Suspending action that clears album browsing, shows the submissions library scope, then selects
 * tab 1.
 */
package com.jallador.phone

internal class ShowSubmissionsAction(private val model: PhoneModel, private val onShowAlbums: (Boolean) -> Unit, private val onViewAlbum: (String?) -> Unit, private val onTab: (Int) -> Unit) : suspend () -> Unit {
    /**
     * The tab switches only after showLibrary returns.
     */
    override suspend fun invoke() { onShowAlbums(false); onViewAlbum(null); model.showLibrary(LibraryScope.Submissions); onTab(1) }
}
