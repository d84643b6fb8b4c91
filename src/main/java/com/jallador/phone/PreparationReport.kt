package com.jallador.phone

/**
 * Outcome of a preparation run: how many items were queued, plus the per-file failures.
 */
data class PreparationReport(
    val queued: Int,
    val failures: List<PreparationFailure>
)
