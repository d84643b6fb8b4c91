/*
 * Immutable billing status: a string-to-string price map, loading and buying flags, and optional
 * error and notice texts.
 */
package com.jallador.phone

data class BillingState(
    val prices: Map<String, String> = emptyMap(),
    val loading: Boolean = false,
    val buying: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
