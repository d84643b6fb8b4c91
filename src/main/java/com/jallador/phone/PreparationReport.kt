package com.jallador.phone

/**
 * Outcome of a preparation run: how many items were queued, plus the per-file failures. While a
 * run is copying it also carries the step shown, how far it is, and whether it may still be
 * cancelled.
 */
data class PreparationReport(
    val queued: Int,
    val failures: List<PreparationFailure>,
    val detail: String = "$queued ready to upload. These files could not be prepared: " + failures.joinToString { "${it.filename} (${it.reason})" },
    val fraction: Float? = null,
    val cancellable: Boolean = false,
)
