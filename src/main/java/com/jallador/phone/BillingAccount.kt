/*
 * Identifies the paying user, account generation and API endpoint, plus a sha256-derived
 * lowercased ID.
 */
package com.jallador.phone

import com.jallador.core.sha256

data class BillingAccount(val userID: String, val generation: Long, val endpoint: String) {
    val obfuscatedID: String get() = userID.lowercase().toByteArray().sha256()
}
