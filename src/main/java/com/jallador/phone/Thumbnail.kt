/*
 * Value pairing an asset id with its api, user, generation and endpoint.
 */
package com.jallador.phone

import com.jallador.core.Api

internal data class Thumbnail(val api: Api, val user: String, val generation: Long, val endpoint: String, val assetId: String)
