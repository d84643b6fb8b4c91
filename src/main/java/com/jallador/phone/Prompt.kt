/*
 * Describes a form with fields, where confirming runs the suspending action with a map of string
 * values.
 */
package com.jallador.phone

data class Prompt(
    val title: String,
    val fields: List<Field>,
    val description: String? = null,
    val confirmLabel: String = "Save",
    val destructive: Boolean = false,
    val requiredConfirmation: String? = null,
    val cancelOnSpaceChange: Boolean = true,
    val action: suspend (Map<String, String>) -> Unit
)
