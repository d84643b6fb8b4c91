/*
 * Describes one input: key, title, initial text, optional string-pair choices and a numeric flag.
 */
package com.jallador.phone

data class Field(
    val key: String,
    val title: String,
    val initial: String = "",
    val choices: List<Pair<String, String>> = emptyList(),
    val numeric: Boolean = false,
)
