/*
 * Connects the app to Google Play subscriptions for the account the backend reports, and publishes
 * prices, progress, errors and notices through one state flow. `activate` checks the backend flag,
 * creates and connects a store, then loads prices and owned purchases. Purchases matching the
 * account are verified with the backend one at a time per token. Store callbacks return on `scope`
 * and are dropped once a reset bumps `epoch`. Request counters let only the newest price load or
 * purchase lookup apply its result.
 */
package com.jallador.phone

import android.app.Activity
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.jallador.core.Api
import com.jallador.core.sha256
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * `storeFactory` receives the purchase-update listener and returns the store that will call it.
 * `now` drives the one-minute retry wait, and `verified` runs after each successful backend
 * verification.
 */
class Billing(
    private val backend: BillingBackend,
    private val storeFactory: (((Int, List<Purchase>) -> Unit) -> BillingStore),
    private val scope: CoroutineScope,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val verified: suspend () -> Unit = {},
) {
    // Wires the real backend and Play store, keeping the default elapsed-realtime clock.
    constructor(
        activity: Activity,
        api: Api,
        scope: CoroutineScope,
        verified: suspend () -> Unit = {},
    ) : this(
        backend = ApiBillingBackend(api),
        storeFactory = { PlayBillingStore(activity, it) },
        scope = scope,
        verified = verified,
    )

    companion object {
        // Takes priority over catalog errors in `loadPrices` while any verification failure is
        // still recorded.
        private const val RETRY = "Your Google Play purchase is saved. Reconnect and retry purchase verification."
        // Product ids that are requested and priced; `belongs` accepts only purchases made
        // entirely of these.
        internal val PRODUCTS = listOf("family", "premium")
        // Base plan ids; a complete catalog therefore holds 2 × 2 = 4 prices, keyed like
        // "family:monthly".
        private val PLANS = listOf("monthly", "yearly")
    }

    private val mutableState = MutableStateFlow(BillingState())
    val state: StateFlow<BillingState> = mutableState.asStateFlow()

    private var store: BillingStore? = null
    private var enabled = false
    private var account: BillingAccount? = null
    private var closed = false
    // Bumped by every reset; callbacks capture it as `version`, and `current` rejects them once it
    // has moved on.
    private var epoch = 0L
    // Lets an activation that was suspended on the backend flag see that a newer activation
    // started meanwhile.
    private var activation = 0L
    private var connecting = false
    // Only the newest price load may apply its result.
    private var catalogRequest = 0L
    // Only the newest purchase lookup may open the purchase flow.
    private var purchaseRequest = 0L
    // Maps each purchase token to the `now()` time of its last failed verification.
    private val failed = LinkedHashMap<String, Long>()
    // Holds SHA-256 digests of verified purchases' JSON, so listener updates do not re-verify
    // them.
    private val completed = linkedSetOf<String>()
    // In-flight verification jobs keyed by token; a token present here is never submitted twice.
    private val submissions = linkedMapOf<String, Job>()

    // A callback still applies only while the same account session is active.
    private fun current(owner: BillingAccount, version: Long) =
        !closed && account == owner && backend.account == owner && epoch == version

    // Bumping every counter invalidates all outstanding callbacks before the store is closed and
    // the state returns to its defaults.
    private fun reset() {
        epoch += 1; activation += 1; catalogRequest += 1; purchaseRequest += 1
        store?.close(); store = null; connecting = false; enabled = false; account = null
        submissions.values.forEach { it.cancel() }
        submissions.clear(); failed.clear(); completed.clear()
        mutableState.value = BillingState()
    }
    fun stop() { reset() }

    // Set after `reset`, so `current` stays false and `activate` returns at once from then on.
    fun close() { reset(); closed = true }

    /**
     * Runs activation only while the UI is RESUMED: it is cancelled on pause and restarted on
     * resume, and each start follows the signed-in account that the backend reports.
     */
    suspend fun start(activity: MainActivity, loginIdentity: String?) {
        // The block is launched each time the lifecycle reaches RESUMED and cancelled when it
        // drops below.
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            activate()
        }
    }

    suspend fun activate() {
        if (closed) return
        // With no signed-in account, all billing state is cleared.
        val owner = backend.account ?: run { reset(); return }
        // A different account starts a fresh session with a new `epoch`.
        if (account != owner) { reset(); account = owner }
        val version = epoch
        val request = ++activation
        try {
            if (!enabled) {
                val flag = backend.nativeBillingEnabled()
                // The state is rechecked after the suspending call; a reset or newer activation
                // makes this result stale.
                if (!current(owner, version) || activation != request) return
                // `enabled` stays false, so the next activation asks the backend again.
                if (!flag) return
                enabled = true
            }
            if (store == null) {
                // Purchase updates are handled on `scope` and only for the session that created
                // this store.
                store = storeFactory { code, purchases ->
                    scope.launch {
                        if (current(owner, version)) updated(owner, version, code, purchases)
                    }
                }
            }
            val activeStore = store ?: return
            // An already connected store just refreshes prices and non-explicitly rechecks owned
            // purchases.
            if (activeStore.ready) { loadPrices(owner, version); queryOwned(owner, version, false); return }
            // Prevents a second `connect` while the first is still pending.
            if (connecting) return
            connecting = true
            mutableState.value = mutableState.value.copy(loading = true)
            // Code 0 means setup succeeded; the second callback handles a later disconnection.
            activeStore.connect({ code ->
                scope.launch {
                    if (!current(owner, version)) return@launch
                    connecting = false
                    if (code == 0) { loadPrices(owner, version); queryOwned(owner, version, false) }
                    else mutableState.value = mutableState.value.copy(
                        loading = false,
                        error = "Google Play is unavailable. Reconnect and reload store prices.",
                    )
                }
            }, {
                scope.launch {
                    if (current(owner, version)) {
                        connecting = false
                        mutableState.value = mutableState.value.copy(
                            loading = false,
                            error = "Google Play disconnected. Reconnect and reload store prices."
                        )
                    }
                }
            })
        } catch (e: CancellationException) {
            // Rethrown so that lifecycle cancellation still stops this coroutine.
            throw e
        } catch (_: Exception) {
            if (current(owner, version)) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    error = "Store prices or purchases could not be checked. Try again."
                )
            }
        }
    }

    private fun loadPrices(owner: BillingAccount, version: Long) {
        val request = ++catalogRequest
        mutableState.value = mutableState.value.copy(
            loading = true,
            error = mutableState.value.error.takeIf { failed.isNotEmpty() }
        )
        store?.products(PRODUCTS) { code, details ->
            scope.launch {
                if (!current(owner, version) || request != catalogRequest) return@launch
                // Only base plans (offers with no `offerId`) in `PLANS` count, each priced by its
                // last pricing phase; blank prices are skipped.
                val prices = if (code == 0) details.filter { it.productId in PRODUCTS }.flatMap { product ->
                    (product.subscriptionOfferDetails ?: emptyList()).filter { it.offerId == null && it.basePlanId in PLANS }.mapNotNull { offer ->
                        val price = offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice
                        price?.takeIf(String::isNotBlank)?.let { "${product.productId}:${offer.basePlanId}" to it }
                    }
                }.toMap() else emptyMap()
                mutableState.value = mutableState.value.copy(
                    prices = prices, loading = false,
                    error = when {
                        failed.isNotEmpty() -> RETRY
                        // For example, if "premium:yearly" is missing, 3 ≠ 4 and the
                        // partial-catalog error is shown.
                        prices.size != PRODUCTS.size * PLANS.size ->
                            "Some store prices could not be loaded. Reconnect and reload store prices."
                        else -> null
                    }
                )
            }
        }
    }

    fun buy(product: String, yearly: Boolean) {
        val owner = account ?: return
        val version = epoch
        // The `buying` flag blocks a second purchase while one is in progress; unknown products
        // are ignored.
        if (!current(owner, version) || !enabled || mutableState.value.buying || product !in PRODUCTS) return
        val activeStore = store
        if (activeStore == null || !activeStore.ready) {
            mutableState.value = mutableState.value.copy(
                error = "Connect to Google Play and reload store prices before purchasing."
            )
            return
        }
        // A newer `buy` or a reset makes this lookup's callback do nothing.
        val request = ++purchaseRequest
        mutableState.value = mutableState.value.copy(
            buying = true,
            error = mutableState.value.error.takeIf { failed.isNotEmpty() },
            notice = null,
        )
        // Fresh details are fetched to obtain the current offer token for the chosen plan.
        activeStore.products(listOf(product)) { code, details ->
            scope.launch {
                if (current(owner, version) && request == purchaseRequest) {
                    val detail = details.firstOrNull { it.productId == product }
                    val plan = if (yearly) "yearly" else "monthly"
                    val offer = detail?.subscriptionOfferDetails
                        ?.firstOrNull { it.offerId == null && it.basePlanId == plan }
                    if (code != 0 || detail == null || offer == null) {
                        mutableState.value = mutableState.value.copy(
                            buying = false,
                            error = "This subscription is unavailable. Reload store prices and try again."
                        )
                        return@launch
                    }
                    val result = activeStore.launch(detail, offer.offerToken, owner.obfuscatedID)
                    if (result != 0) {
                        mutableState.value = mutableState.value.copy(buying = false)
                        when (result) {
                            BillingResponseCode.ITEM_ALREADY_OWNED -> queryOwned(owner, version, false)
                            BillingResponseCode.USER_CANCELED -> Unit
                            else ->
                                mutableState.value = mutableState.value.copy(
                                    error = "The purchase could not be opened. Try again."
                                )
                        }
                    }
                }
            }
        }
    }

    // Clearing `failed` skips the one-minute wait, and the explicit query shows a notice if
    // nothing is owned.
    fun restore() { if (enabled) account?.takeIf { current(it, epoch) }?.let { failed.clear(); queryOwned(it, epoch, true) } }

    fun retry() { if (enabled) account?.takeIf { current(it, epoch) }?.let { failed.clear(); queryOwned(it, epoch, true) } }

    // Owned purchases are processed with `refresh` true, so purchases already in `completed` are
    // sent for verification again.
    private fun queryOwned(owner: BillingAccount, version: Long, explicit: Boolean) {
        val activeStore = store ?: return
        if (explicit) mutableState.value = mutableState.value.copy(error = null, notice = null)
        activeStore.purchases { code, purchases ->
            scope.launch {
                if (!current(owner, version)) return@launch
                if (code != 0) {
                    mutableState.value = mutableState.value.copy(
                        error = "Google Play purchases could not be checked. Reconnect and try again."
                    ); return@launch
                }
                val owned = purchases.filter { belongs(it, owner) }
                if (explicit && owned.isEmpty()) {
                    mutableState.value = mutableState.value.copy(
                        notice = "No Google Play purchases are linked to this photonest account."
                    )
                }
                owned.forEach { process(it, owner, version, explicit, true) }
            }
        }
    }

    // Runs for every listener update, so `buying` is cleared whatever the result code.
    private fun updated(owner: BillingAccount, version: Long, code: Int, purchases: List<Purchase>) {
        mutableState.value = mutableState.value.copy(buying = false)
        when (code) {
            0 -> purchases.filter { belongs(it, owner) }.forEach { process(it, owner, version, false, false) }
            BillingResponseCode.USER_CANCELED -> Unit
            BillingResponseCode.ITEM_ALREADY_OWNED -> queryOwned(owner, version, false)
            else -> mutableState.value = mutableState.value.copy(
                error = "Your purchase could not be checked. Restore purchases or try again."
            )
        }
    }

    // A purchase counts only if it carries this account's id, lists only known products, and has a
    // non-blank token.
    private fun belongs(purchase: Purchase, owner: BillingAccount) =
        purchase.accountIdentifiers?.obfuscatedAccountId == owner.obfuscatedID &&
            purchase.products.isNotEmpty() && purchase.products.all { it in PRODUCTS } &&
            purchase.purchaseToken.isNotBlank()

    // Pending purchases show a notice; purchases in any other state besides PURCHASED are ignored.
    private fun process(purchase: Purchase, owner: BillingAccount, version: Long, explicit: Boolean, refresh: Boolean) {
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            mutableState.value = mutableState.value.copy(
                notice = "Waiting for purchase approval. Benefits start after payment is completed."
            ); return
        }
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val token = purchase.purchaseToken
        val digest = sha256(purchase.originalJson.toByteArray(Charsets.UTF_8))
        if (submissions.containsKey(token)) return
        // Recently failed verifications wait a minute unless the user asked for a retry.
        if (!explicit && (failed[token]?.let { now() - it < 60_000L } == true)) return
        if (!refresh && digest in completed) return
        // Lazy start stores the job before it runs. Otherwise a job that finished at once would
        // remove its token before insertion, leaving a finished job that blocks the token.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                ensureActive()
                if (!current(owner, version)) return@launch
                backend.verify(token, owner)
                ensureActive()
                if (!current(owner, version)) return@launch
                completed.add(digest)
                failed.remove(token)
                mutableState.value = mutableState.value.copy(
                    error = mutableState.value.error.takeIf { failed.isNotEmpty() },
                    notice = "Subscription verified. Your family's benefits are ready.",
                )
                // A failure in `verified` does not mark the purchase as failed, because backend
                // verification already succeeded.
                try { verified() } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    if (current(owner, version)) mutableState.value = mutableState.value.copy(
                        error = "Your purchase is verified. Refresh your family space to see its benefits."
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (current(owner, version)) {
                    // Records the failure time for the retry wait and replaces any notice with
                    // `RETRY`.
                    failed[token] = now(); mutableState.value = mutableState.value.copy(error = RETRY, notice = null)
                }
            } finally {
                // After a reset the map has already been cleared, so a stale job leaves it
                // untouched.
                if (current(owner, version)) submissions.remove(token)
            }
        }
        submissions[token] = job
        job.start()
    }
}
