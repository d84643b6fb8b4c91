package com.jallador.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Sends one call to the server, relative to `<baseUrl>/v1/`, and returns the reply's `data`. */
interface APITransport {
    suspend fun send(path: String, method: String, body: JsonObject): JsonElement
}

/** A failed call: the server's error code and message, and the HTTP status. */
class ApiException(val code: String, message: String, val status: Int) : Exception(message)
