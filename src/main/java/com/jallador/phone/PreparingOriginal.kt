/*
 * Immutable record of one item from a URI, defaulting to pending with no error.
 */
package com.jallador.phone

data class PreparingOriginal(
    val id: String,
    val uri: String,
    val filename: String,
    val mime: String? = null,
    val state: String = "pending",
    val error: String? = null,
    val ownsGrant: Boolean = false,
)
