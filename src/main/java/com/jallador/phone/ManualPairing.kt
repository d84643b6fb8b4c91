/*
 * Claims a frame with the map's code and name; getValue throws if either key is absent.
 */
package com.jallador.phone

internal class ManualPairing(
    private val model: PhoneModel,
) {
    suspend operator fun invoke(fields: Map<String, String>) {
        model.claimFrame(fields.getValue("code"), fields.getValue("name"))
    }
}
