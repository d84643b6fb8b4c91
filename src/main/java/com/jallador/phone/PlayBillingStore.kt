/*
 * Adapts Google Play Billing to BillingStore for subscription products. A single BillingClient,
 * built from the activity, serves every call. Purchase updates from any flow arrive through the
 * constructor's updates callback, with a null list passed on as empty. connect starts setup, and
 * ready reports whether that connection is established. Query results come back through callbacks
 * as raw response codes plus lists, and close ends the connection.
 */
package com.jallador.phone

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class PlayBillingStore(
    private val activity: Activity,
    updates: (code: Int, purchases: List<Purchase>) -> Unit
) : BillingStore {
    private val client = BillingClient.newBuilder(activity)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .setListener { result, purchases -> updates(result.responseCode, purchases ?: emptyList()) }
        .build()

    // With automatic reconnection isReady is true even before setup, so the connection state
    // tells whether setup has to run.
    override val ready: Boolean get() = client.connectionState == BillingClient.ConnectionState.CONNECTED

    /**
     * Both outcomes are reported asynchronously: connected receives the setup response code, and
     * disconnected runs when the service connection drops.
     */
    override fun connect(connected: (Int) -> Unit, disconnected: () -> Unit) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = connected(result.responseCode)
            override fun onBillingServiceDisconnected() = disconnected()
        })
    }

    /**
     * Every id is queried as a subscription, so one-time product ids get no details. The response
     * code and details list are passed together, so callers must check the code.
     */
    override fun products(ids: List<String>, result: (code: Int, products: List<ProductDetails>) -> Unit) {
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { billingResult, details ->
            result(billingResult.responseCode, details.productDetailsList)
        }
    }

    /**
     * Only subscription purchases are requested, and the code and list are forwarded unchanged.
     */
    override fun purchases(result: (code: Int, purchases: List<Purchase>) -> Unit) {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, purchases -> result(billingResult.responseCode, purchases) }
    }

    override fun launch(product: ProductDetails, offer: String, account: String): Int {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offer)
            .build()
        return client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(params))
                .setObfuscatedAccountId(account)
                .build()
        ).responseCode
    }

    override fun close() = client.endConnection()
}
