/*
 * Holds one batch of originals and turns their per-item state strings into a pending flag and a
 * report of queued and failed items.
 */
package com.jallador.phone

data class OriginalBatch(
    val id: String,
    val user: String,
    val generation: Long,
    val endpoint: String,
    val space: String,
    val targets: List<String>,
    val album: String?,
    val created: Long,
    val items: List<PreparingOriginal>
) {
    /**
     * An empty batch is never pending.
     */
    val pending get() = items.any { it.state == "pending" }
    val report
        get() = PreparationReport(
            items.count { it.state == "queued" },
            items.filter { it.state == "failed" }.map {
                // A failed item with a null error gets a fallback message.
                PreparationFailure(it.filename, it.error ?: "Select this original again.")
            }
        )
}
