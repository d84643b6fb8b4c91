/*
 * Renders a purchase screen with one card per tier. Each card shows the plan's capacity and frame
 * count and has monthly and yearly buy buttons. Retry, restore, notice, error and manage controls
 * follow the cards. Every control reads one billing state, so buying is disabled during a purchase
 * and the retry button is disabled while loading.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallador.core.plan
import com.jallador.core.prettyBytes
import kotlinx.coroutines.launch

@Composable
fun NativeSubscriptions(
    billing: Billing,
    provider: String?,
    manage: () -> Unit,
    blocked: () -> Unit,
) {
    // Recomposes on each new billing state; collection pauses while the lifecycle is below
    // STARTED.
    val state by billing.state.collectAsStateWithLifecycle()
    // Scope is cancelled when this composable leaves composition, which also cancels a pending
    // activate call.
    val scope = rememberCoroutineScope()

    listOf("family", "premium").forEach { tier ->
        Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(Modifier.padding(18.dp)) {
                // For example, "family" displays as "Family".
                Text(tier.replaceFirstChar { it.uppercase() }, fontSize = 20.sp)
                Text(
                    prettyBytes(plan(tier).capacity) + " · " +
                        plan(tier).frames + " frames · 2-minute videos",
                )
                Row {
                    // false comes first, so the monthly button is placed before the yearly one.
                    listOf(false, true).forEach { yearly ->
                        val label = if (yearly) "yearly" else "monthly"
                        // A null provider or "trial" falls through to billing.buy.
                        TextButton(
                            onClick = {
                                // Subscriptions held through another provider can't be bought here
                                if (provider != null && provider != "trial") blocked()
                                else billing.buy(tier, yearly)
                            },
                            enabled = !state.buying,
                        ) { Text("Buy $label") }
                    }
                }
            }
        }
    }

    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    TextButton(
        onClick = { scope.launch { billing.activate() } },
        enabled = !state.loading,
    ) { Text("Retry") }
    TextButton(onClick = { billing.restore() }) { Text("Restore purchases") }
    state.notice?.let { Text(it) }
    // Errors offer billing.retry, a separate path from the activate call behind the first Retry
    // button.
    state.error?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { billing.retry() }) { Text("Retry product loading") }
    }
    TextButton(onClick = manage) { Text("Manage") }
}
