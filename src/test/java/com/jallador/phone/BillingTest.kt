/*
 * Tests the Account tab's plan card and the Billing class. The UI tests sign in through AppDriver
 * and reach the tab with openAccount. The last two tests build a Billing directly around a
 * TestStore and a Verifying backend, with no screen involved. Server state is changed by writing
 * to server.store inside synchronized blocks on that store. Each test starts and stops its own
 * server in try/finally, because tests need different server options such as localBilling.
 */
package com.jallador.phone

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.jallador.core.Api
import com.jallador.core.Session
import com.jallador.core.j
import com.jallador.core.objectOf
import com.jallador.stubs.StandInServer
import com.jallador.stubs.Upload
import java.time.Instant
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plan card, Play subscriptions and local test billing, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Before the activity's rule: lifecycle's AndroidViewModelFactory keeps the first test's
     * Application in a static, so a later test's PhoneModel would run on that test's storage.
     */
    @get:Rule(order = 0) val fresh = Stand.freshApplication()
    /**
     * Launches MainActivity only after `fresh` has put a new Application in place.
     */
    @get:Rule(order = 1) val rule = Stand.activityRule()
    private val email = "ann@example.test"

    /**
     * `before` runs after sign-in but before the Account tab first loads the plan, so server-side
     * changes made there appear in that first load.
     */
    private fun openAccount(server: StandInServer, before: () -> Unit = {}) = AppDriver(rule).apply {
        useServer(server.url)
        signIn(email)
        before()
        account()
    }

    /** Opens the Account tab once the model is idle: a busy model skips the tab's refresh of the plan. */
    private fun AppDriver.account() {
        rule.waitUntil(20_000) { !ViewModelProvider(rule.activity)[PhoneModel::class.java].state.value.busy }
        click("Account")
    }

    /**
     * The single space owned by the user with `email`. single() fails the test unless exactly one
     * user and one owned space match.
     */
    private fun annSpace(server: StandInServer) =
        server.store.spaces.values.single { s -> s.ownerId == server.store.users.values.single { it.email == email }.id }

    /** Test code only: a purchase made paid, as the stand-in itself never does. */
    private fun paid(server: StandInServer, tier: String) = synchronized(server.store) {
        // Builds an active yearly purchase for the owner's space with the id paid-<tier>, for
        // example paid-family, and stores it under that id; a second call with the same tier
        // replaces the first.
        val space = annSpace(server)
        com.jallador.stubs.Purchase("paid-$tier", space.ownerId, space.id, tier, "yearly", 4999).also {
            it.state = "active"; server.store.purchases[it.id] = it
        }
    }

    /** Clicks a control on the scrolling Account tab, scrolled into view first. */
    private fun tap(text: String, index: Int = 0) {
        AppDriver(rule).waitForText(text)
        // `index` picks the nth match when the same text appears more than once on the tab.
        rule.onAllNodesWithText(text, substring = true)[index].performScrollTo().performClick()
    }

    /**
     * Counts matching nodes once, without waiting, so it can be used to assert that something is
     * absent.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun accountTabShowsStorageAgainstThePlanAndTheGraceNotice() {
        val server = Stand.start()
        try {
            val app = openAccount(server)
            // A new account has no stored bytes; 2.1 GB is the capacity the tab shows for the free
            // plan.
            app.waitForText("0 B of 2.1 GB originals")
            app.text("Free plan")
            assertEquals(0, count("grace period"))
            // An upload under way that takes the space over its capacity.
            synchronized(server.store) {
                val space = annSpace(server)
                // A pending upload of 3_000_000_000 bytes counts as usage, shown as 3 GB. That is
                // over the 2.1 GB capacity, so the grace notice must appear.
                server.store.uploads["big"] = Upload("big", space.ownerId, space.id, "big", "big.mov", "video/quicktime", 3_000_000_000, "0".repeat(64), emptyList(), null)
            }
            // Leaving the tab and returning makes it refresh the plan; account() waits for an idle
            // model before clicking.
            app.click("Home")
            app.account()
            app.waitForText("Storage is in its 60-day grace period.")
            app.text("3 GB of 2.1 GB originals")
            app.text("Uploading or unprocessed: 3 GB")
        } finally {
            server.stop()
        }
    }

    @Test fun playOffersRunTheStoreShowItsUnavailableStateAndManageOpensPlay() {
        val server = Stand.start()
        try {
            val app = openAccount(server)
            // Google Play is absent here: the store's setup fails and the app offers its retries.
            app.waitForText("Google Play is unavailable. Reconnect and reload store prices.")
            app.text("Retry product loading")
            // The match here is exact, so only one control reads just Retry; the product-loading
            // retry does not count.
            assertEquals(1, rule.onAllNodesWithText("Retry").fetchSemanticsNodes().size)
            tap("Buy monthly")
            // Without Play, Buy is refused with a message instead of starting a purchase.
            app.waitForText("Connect to Google Play and reload store prices before purchasing.")
            tap("Manage")
            // Robolectric records started activities; Manage must open the Play subscriptions page
            // as a VIEW intent.
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://play.google.com/store/account/subscriptions", intent.dataString)
        } finally {
            server.stop()
        }
    }

    @Test fun buyIsRefusedWhileThePlanComesFromAnotherProvider() {
        val server = Stand.start()
        try {
            // The paid family purchase exists before the tab opens, so the first plan load already
            // shows the family plan.
            val app = openAccount(server) { paid(server, "family") }
            app.waitForText("Family plan")
            tap("Buy monthly", 1)
            app.waitForText("Manage your current subscription in its original purchase channel.")
            // The refusal comes from the plan's provider, not from Play's absence: the Play
            // connection message is never shown.
            assertEquals(0, count("Connect to Google Play"))
        } finally {
            server.stop()
        }
    }

    @Test fun localCheckoutEndsUnpaidAndActionsApplyToATestPaidPurchase() {
        // With localBilling the server offers local checkout instead of Play offers, which is why
        // Buy monthly never appears.
        val server = Stand.start(localBilling = true)
        try {
            val app = openAccount(server)
            app.waitForText("Local subscriptions · no charges")
            assertEquals(0, count("Buy monthly"))
            tap("Premium \$9.99")
            tap("Monthly")
            tap("Start local checkout")
            app.waitForText("Premium · \$9.99 / monthly")
            app.click("Complete purchase")
            // Completing a local checkout leaves the purchase unpaid, so the plan stays Free.
            app.waitForText("Premium · unpaid")
            app.text("Free plan")

            // Test code only: the checkout's purchase made paid.
            synchronized(server.store) {
                // single() relies on the checkout having made exactly one purchase; the expiry set
                // here is the base that the renewal below moves forward.
                server.store.purchases.values.single().apply { state = "active"; expiresAt = Instant.parse("2030-01-15T00:00:00Z") }
            }
            // Restore reloads purchases and picks up the purchase that is now active.
            tap("Restore")
            app.waitForText("Premium · active")
            app.waitForText("Premium plan")
            tap("Cancel at period end")
            app.waitForText("Keep access")
            // Cancel at period end turns the action into Keep access, which undoes the
            // cancellation.
            tap("Keep access")
            app.waitForText("Simulate renewal")
            tap("Simulate renewal")
            // A simulated renewal moves the period end one month past the expiry set above.
            app.waitForText("Period ends 2030-02-15T00:00:00Z")
            tap("Expire now")
            app.waitForText("Premium · expired")
            app.waitForText("Free plan")
            tap("Dismiss")
            // After Dismiss, no purchase row remains on screen.
            rule.waitUntil(20_000) { count("Premium · ") == 0 }

            // A second purchase, made paid straight away; Restore should then list it as active.
            paid(server, "family")
            tap("Restore")
            app.waitForText("Family · active")
            tap("Refund test charge")
            app.waitForText("Family · refunded")
        } finally {
            server.stop()
        }
    }

    /** Google Play as the tests play it: ready, no prices, and the purchases it is given. */
    private class TestStore(var owned: List<Purchase>) : BillingStore {
        /**
         * Every call answers at once with code 0, the Play billing OK code, and returns no product
         * details; `owned` is a var so a test can add purchases between restores.
         */
        override val ready = true
        override fun connect(connected: (Int) -> Unit, disconnected: () -> Unit) = connected(0)
        override fun close() {}
        override fun products(ids: List<String>, result: (Int, List<ProductDetails>) -> Unit) = result(0, emptyList())
        override fun launch(product: ProductDetails, offer: String, account: String) = 0
        override fun purchases(result: (Int, List<Purchase>) -> Unit) = result(0, owned)
    }

    private fun purchase(token: String, account: String) =
        Purchase("""{"purchaseToken":"$token","productId":"family","purchaseState":0,"obfuscatedAccountId":"$account"}""", "")

    /** The app's own billing backend, signed in against the stand-in, recording each token it verifies. */
    private class Verifying(api: Api, val inner: BillingBackend = ApiBillingBackend(api)) : BillingBackend by inner {
        // Everything is delegated to the real ApiBillingBackend. verify() first records the token,
        // so a test can count how often the app sent a purchase.
        val tokens = mutableListOf<String>()
        override suspend fun verify(token: String, account: BillingAccount) { tokens += token; inner.verify(token, account) }
    }

    private fun signedIn(server: StandInServer): Verifying {
        val api = Api(rule.activity).apply { setBaseUrl(server.url) }
        MainScope().launch {
            // This server returns the sign-in code in the response as localCode. It is verified
            // straight away and the resulting session is stored on `api`.
            val code = api.raw("auth/otp", "POST", objectOf("email" to j(email))).jsonObject.getValue("localCode").jsonPrimitive.content
            api.replaceSession(api.json.decodeFromJsonElement<Session>(api.raw("auth/verify", "POST", objectOf("email" to j(email), "code" to j(code)))))
        }
        // The coroutine runs on MainScope, so the test waits until a session exists before
        // building the backend.
        Stand.await { api.session != null }
        return Verifying(api)
    }

    /**
     * The error Billing shows once the server refuses to verify a purchase.
     */
    private val refused = "Your Google Play purchase is saved. Reconnect and retry purchase verification."

    @Test fun onlyThisAccountsPurchasesAreSentAndTheStandInRefusesThem() {
        val server = Stand.start()
        try {
            val backend = signedIn(server)
            val store = TestStore(listOf(purchase("theirs", BillingAccount("someone-else", 1, server.url).obfuscatedID)))
            val scope = MainScope()
            // The store is passed in as a factory. Returning this same TestStore means purchases
            // added later to `owned` are seen.
            val billing = Billing(backend, { store }, scope)
            scope.launch { billing.activate() }
            // The prices (none here) are loaded once the store is connected.
            Stand.await { billing.state.value.error != null }
            billing.restore()
            // `theirs` is filtered out, so Restore finds no purchase for this account.
            Stand.await { billing.state.value.notice == "No Google Play purchases are linked to this photonest account." }
            store.owned += purchase("mine", backend.account!!.obfuscatedID)
            billing.restore()
            Stand.await { billing.state.value.error == refused }
            // Only `mine` was ever sent; `theirs` never reached the backend.
            assertEquals(listOf("mine"), backend.tokens)
        } finally {
            server.stop()
        }
    }

    @Test fun aRefusedVerificationWaitsAMinuteBeforeItIsSentAgain() {
        val server = Stand.start()
        try {
            val backend = signedIn(server)
            // A fake clock in milliseconds, passed as `now`, so the wait before retrying can be
            // stepped forward without sleeping.
            var clock = 1_000_000L
            val scope = MainScope()
            // Here the factory builds a new TestStore holding the same purchase on each call.
            val billing = Billing(backend, { TestStore(listOf(purchase("mine", backend.account!!.obfuscatedID))) }, scope, now = { clock })
            scope.launch { billing.activate() }
            Stand.await { billing.state.value.error == refused }
            // 59,000 ms after the refusal, still under a minute: activating again must not verify
            // again.
            clock += 59_000
            scope.launch { billing.activate() }
            // One pass of the main looper runs the activation and what it starts.
            Stand.await { true }
            assertEquals(1, backend.tokens.size)
            // Now 61,000 ms have passed, so the next activation sends the token again, for two
            // verifications in all.
            clock += 2_000
            scope.launch { billing.activate() }
            Stand.await { backend.tokens.size == 2 }
        } finally {
            server.stop()
        }
    }
}
