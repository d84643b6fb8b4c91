/*
 * Fetches the configuration without authentication and stores its local-billing flag in state,
 * unless loadCurrent rejects this load's identifiers.
 */
package com.jallador.phone

import com.jallador.core.AppConfiguration

import kotlinx.serialization.json.decodeFromJsonElement

/** Loads the app configuration and publishes its local-billing flag if the load is still current. */
internal suspend fun PhoneModel.loadConfig(epoch: Long, endpoint: String, generation: Long, user: String) {
    val config = api.json.decodeFromJsonElement<AppConfiguration>(api.raw("config", authenticated = false))
    // The check follows the suspending fetch, since state can change while it waits.
    if (!loadCurrent(epoch, endpoint, generation, user)) return
    // A null localBilling counts as false, and local must also be set.
    state.value = state.value.copy(localBilling = config.local && config.localBilling == true)
  }
