/*
 * Tracks one pairing by id and name; state starts awaiting device confirmation.
 */
package com.jallador.phone

import com.jallador.core.FrameStatus

data class PairingProgress(
    val id: String,
    val name: String,
    val state: String = "awaiting_device_confirmation",
    val downloads: FrameStatus? = null,
)
