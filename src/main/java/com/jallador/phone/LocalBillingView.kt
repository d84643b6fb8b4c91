/*
 * Shows a local, no-charge subscription panel for one space and lets the user simulate checkout
 * and lifecycle actions against the app's billing/local endpoints. Four pieces of Compose state
 * drive it: the fetched purchase list, the chosen tier and period, and a pending checkout draft
 * whose presence opens the confirmation dialog. Every network call runs inside model.action, and
 * every call that changes a purchase ends with reload, so the list and the model are re-read after
 * each change. The flow runs from start checkout to draft, then to confirm in the dialog, then to
 * reload.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallador.core.LocalBillingDraft
import com.jallador.core.LocalBillingStatus
import com.jallador.core.LocalPurchase
import com.jallador.core.j
import com.jallador.core.objectOf
import java.util.UUID
import kotlinx.serialization.json.decodeFromJsonElement

@Composable
fun LocalBillingView(model: PhoneModel, spaceId: String) {
    // Keyed on spaceId, so switching spaces resets the list to empty until the launched reload
    // fills it; the other three states are not keyed and keep their values across spaces.
    val purchases = remember(spaceId) { mutableStateOf(emptyList<LocalPurchase>()) }
    val tier = remember { mutableStateOf("family") }
    val period = remember { mutableStateOf("yearly") }
    // A non-null draft is the only thing that shows the dialog, and setting it back to null hides
    // it.
    val draft = remember { mutableStateOf<LocalBillingDraft?>(null) }
    // Replaces the whole list with the server's purchases for this space, then asks the model to
    // refresh so other screens see the changed limits.
    suspend fun reload() {
        purchases.value = model.api.json.decodeFromJsonElement<LocalBillingStatus>(
            model.api.raw("billing/local?spaceId=$spaceId"),
        ).purchases
        model.refresh()
    }
    // Sends one named lifecycle action for a purchase with a freshly generated idempotency key on
    // each call, then reloads.
    fun action(p: LocalPurchase, value: String) = model.action {
        model.api.raw(
            "billing/local/${p.id}/action",
            "POST",
            objectOf("action" to j(value), "idempotencyKey" to j(UUID.randomUUID().toString())),
        )
        reload()
    }
    // Reruns whenever spaceId changes, fetching that space's purchases on first display.
    LaunchedEffect(spaceId) { model.action { reload() } }
    Card(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Local subscriptions · no charges", style = MaterialTheme.typography.titleMedium)
            Text(
                "Try your family's real storage, video and frame limits. No Google Play payment is made.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row {
                FilterChip(selected = tier.value == "family", onClick = { tier.value = "family" }, label = { Text("Family $4.99") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = tier.value == "premium", onClick = { tier.value = "premium" }, label = { Text("Premium $9.99") })
            }
            Row {
                FilterChip(selected = period.value == "monthly", onClick = { period.value = "monthly" }, label = { Text("Monthly") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = period.value == "yearly", onClick = { period.value = "yearly" }, label = { Text("Yearly") })
            }
            Button(onClick = {
                model.action {
                    // Sends the currently selected tier and period; only the checkout field of the
                    // response is kept, and the purchase list is not reloaded here.
                    val c = model.api.json.decodeFromJsonElement<LocalBillingStatus>(
                        model.api.raw("billing/local/local-checkout", "POST", objectOf("spaceId" to j(spaceId), "tier" to j(tier.value), "period" to j(period.value))),
                    )
                    draft.value = c.checkout
                }
            }) { Text("Start local checkout") }
            // Only re-fetches the list, and sends nothing to the server that changes state.
            TextButton(onClick = { model.action { reload() } }) { Text("Restore") }
            purchases.value.forEach { p ->
                HorizontalDivider()
                Text("${p.tier.replaceFirstChar { it.uppercase() }} · ${p.state}")
                // Converts cents to dollars with two decimals, so priceCents 499 shows as "$4.99".
                Text("${"$%.2f".format(p.priceCents / 100.0)} / ${p.period} · simulated", style = MaterialTheme.typography.bodySmall)
                p.expiresAt?.let { Text("Period ends $it", style = MaterialTheme.typography.bodySmall) }
                // Pending purchases only offer to continue; refunded ones get no actions.
                if (p.state == "pending") TextButton(onClick = {
                    model.action {
                        // Asks the server to re-check the pending purchase and reopens the dialog
                        // with the checkout it returns.
                        val c = model.api.json.decodeFromJsonElement<LocalBillingStatus>(
                            model.api.raw("billing/local/${p.id}/check-pending", "POST"),
                        )
                        draft.value = c.checkout
                    }
                }) { Text("Continue test") }
                else if (p.state != "refunded") {
                    // The cancel or resume toggle and Expire now appear only for active purchases;
                    // other non-pending, non-refunded states still get renew, refund and dismiss.
                    if (p.state == "active") {
                        TextButton(onClick = { action(p, if (p.cancelAtPeriodEnd) "resume" else "cancel") }) { Text(if (p.cancelAtPeriodEnd) "Keep access" else "Cancel at period end") }
                        TextButton(onClick = { action(p, "expire") }) { Text("Expire now") }
                    }
                    // Hidden once cancellation at period end is scheduled, so a purchase set to
                    // lapse offers no renewal.
                    if (!p.cancelAtPeriodEnd) TextButton(onClick = { action(p, "renew") }) { Text("Simulate renewal") }
                    TextButton(onClick = { action(p, "refund") }) { Text("Refund test charge") }
                    // Dismiss uses its own endpoint and not the shared action route, but it also
                    // reloads afterwards.
                    TextButton(onClick = {
                        model.action {
                            model.api.raw("billing/local/${p.id}/dismiss", "POST")
                            reload()
                        }
                    }) { Text("Dismiss") }
                }
            }
        }
    }
    draft.value?.let { checkout ->
        AlertDialog(
            onDismissRequest = { draft.value = null },
            title = { Text("Local subscription test") },
            text = {
                Text("${checkout.purchase.tier.replaceFirstChar { it.uppercase() }} · ${"$%.2f".format(checkout.purchase.priceCents / 100.0)} / ${checkout.purchase.period}\nThis test does not charge your Google Play account.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.action {
                            // The empty-string fallback is never sent from this button, because it
                            // is disabled while the receipt is null.
                            model.api.raw("billing/local/${checkout.purchase.id}/confirm", "POST", objectOf("receipt" to j(checkout.receipt ?: "")))
                            // The dialog is cleared before reloading, so it closes even while the
                            // list is still being fetched.
                            draft.value = null
                            reload()
                        }
                    },
                    enabled = checkout.receipt != null,
                ) { Text("Complete purchase") }
            },
            dismissButton = { TextButton(onClick = { draft.value = null }) { Text("Cancel") } },
        )
    }
}
