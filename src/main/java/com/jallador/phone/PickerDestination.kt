package com.jallador.phone

// Where photos chosen in the picker go: the user, endpoint, Space, target
// frame(s) and an optional album.
data class PickerDestination(
    val user: String,
    val generation: Long,
    val endpoint: String,
    val space: String,
    val frames: List<String>,
    val album: String?,
)
