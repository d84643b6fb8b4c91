/*
 * Names one file that could not be prepared and why.
 */
package com.jallador.phone

data class PreparationFailure(
    val filename: String,
    val reason: String
)
