/*
 * Verifies purchase tokens with the server and decides whether native billing is offered. The
 * account is rebuilt from the live session on every read. verify compares it with the caller's
 * account before and after the POST, and throws CancellationException if the user, generation or
 * endpoint changed in between. Configuration is fetched anew on each nativeBillingEnabled call.
 */
package com.jallador.phone

import com.jallador.core.Api
import com.jallador.core.AppConfiguration
import com.jallador.core.j
import com.jallador.core.objectOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.decodeFromJsonElement

class ApiBillingBackend(private val api: Api) : BillingBackend {
    override val account: BillingAccount?
        get() = api.session?.user?.id?.let { BillingAccount(it, api.accountGeneration, api.baseUrl) }

    /**
     * A local configuration with local billing turns native billing off, exactly when the account
     * tab shows the local billing view instead.
     */
    override suspend fun nativeBillingEnabled(): Boolean =
        api.json.decodeFromJsonElement<AppConfiguration>(api.raw("config")).let { !(it.local && it.localBilling == true) }

    override suspend fun verify(
        token: String,
        account: BillingAccount,
    ) {
        currentCoroutineContext().ensureActive()
        checkAccount(account)
        api.raw(
            "billing/google",
            "POST",
            objectOf("purchaseToken" to j(token)),
            expectedUserId = account.userID,
            expectedGeneration = account.generation,
        )
        // Checked again after the request, so a result for a session that changed mid-call is
        // reported as cancellation.
        currentCoroutineContext().ensureActive()
        checkAccount(account)
    }

    private fun checkAccount(expected: BillingAccount) {
        // Data-class equality covers all three fields, and a null current account never equals the
        // expected one.
        if (account != expected) throw CancellationException("Purchase session changed")
    }
}
