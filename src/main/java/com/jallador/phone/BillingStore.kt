/*
 * Wraps billing operations behind callbacks that deliver an Int response code with the products or
 * purchases found, while launch returns its code directly.
 */
package com.jallador.phone

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

interface BillingStore {
    val ready: Boolean

    fun connect(connected: (Int) -> Unit, disconnected: () -> Unit)
    fun close()

    fun products(ids: List<String>, result: (Int, List<ProductDetails>) -> Unit)

    /** @return The launch response code. */
    fun launch(product: ProductDetails, offer: String, account: String): Int

    fun purchases(result: (Int, List<Purchase>) -> Unit)
}
