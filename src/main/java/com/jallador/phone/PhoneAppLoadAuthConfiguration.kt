/*
 * Fetches the config endpoint without authentication, then writes its local flag and capabilities
 * into the given states; any failure sets the error flag.
 */
package com.jallador.phone

import androidx.compose.runtime.MutableState
import com.jallador.core.AppCapabilities
import com.jallador.core.AppConfiguration
import java.util.concurrent.CancellationException
import kotlinx.serialization.serializer

internal suspend fun loadAuthConfiguration(
    model: PhoneModel,
    localAuth: MutableState<Boolean?>,
    authCapabilities: MutableState<AppCapabilities?>,
    authConfigurationError: MutableState<Boolean>,
) {
    // Resetting first means callers never see values or an error from an earlier call while this
    // one runs.
    localAuth.value = null
    authCapabilities.value = null
    authConfigurationError.value = false
    try {
        val api = model.api
        val json = api.json
        val response = api.raw("config")
        val configuration = json.decodeFromJsonElement(json.serializersModule.serializer<AppConfiguration>(), response)
        localAuth.value = configuration.local
        authCapabilities.value = configuration.capabilities
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        authConfigurationError.value = true
    }
}
