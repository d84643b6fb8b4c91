package com.jallador.phone

internal suspend fun confirmDeleteAccount(
    model: PhoneModel,
    d: Map<String, String>
) {
    // getValue throws NoSuchElementException when the map has no "confirm" key.
    model.deleteAccount(d.getValue("confirm"))
}
