/*
 * Asks the model to show the library with the All scope.
 */
package com.jallador.phone

internal class MemoryStager(
    private val model: PhoneModel,
) {
    suspend operator fun invoke() {
        model.showLibrary(LibraryScope.All)
    }
}
