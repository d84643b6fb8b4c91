/*
 * Abstracts the current billing account, purchase-token verification and whether native billing is
 * on.
 */
package com.jallador.phone

interface BillingBackend {
    val account: BillingAccount?
    suspend fun verify(token: String, account: BillingAccount)
    suspend fun nativeBillingEnabled(): Boolean
}
