/*
 * Builds kotlinx JSON bodies: j wraps a primitive, and objectOf makes an object from named pairs.
 */
package com.jallador.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun j(value: String): JsonElement = JsonPrimitive(value)
fun j(value: Long): JsonElement = JsonPrimitive(value)
fun j(value: Boolean): JsonElement = JsonPrimitive(value)
/**
 * JvmName avoids a JVM signature clash with j(String).
 */
@JvmName("jOf") fun String.j(): JsonElement = JsonPrimitive(this)

fun objectOf(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(mapOf(*pairs))
