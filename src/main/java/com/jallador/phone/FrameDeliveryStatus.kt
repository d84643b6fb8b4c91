/*
 * Shows the delivery state of one asset across frames by polling the asset's delivery endpoint
 * every ten seconds while the screen is at least started, and again when the button is pressed.
 * All remembered state is keyed on the account generation and asset id, so a change to either
 * starts from an empty state. Each load takes a ticket from a request counter. It writes its
 * outcome only if no newer load started and the account did not change meanwhile, so a slow stale
 * response cannot overwrite newer data.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.jallador.core.Api
import com.jallador.core.FrameDelivery

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FrameDeliveryStatus(api: Api, assetId: String) {
    val accountGen = api.accountGeneration
    val deliveries = remember(accountGen, assetId) { mutableStateOf<List<FrameDelivery>?>(null) }
    val errorText = remember(accountGen, assetId) { mutableStateOf<String?>(null) }
    val isRefreshing = remember(accountGen, assetId) { mutableStateOf(false) }
    // Ticket counter. If a poll takes ticket 3 and the button then takes 4 while 3 is still
    // pending, the result of 3 is dropped when it arrives.
    val requestGeneration = remember(accountGen, assetId) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    suspend fun load() {
        requestGeneration.intValue += 1
        val generation = requestGeneration.intValue
        // The account generation is captured before the request so that an account switch during
        // the call can be detected afterwards.
        val accountGeneration = api.accountGeneration
        isRefreshing.value = true
        // Results are applied only for the latest request of the same account.
        try {
            val decoded = JsonDelivery.decode(api.raw("assets/$assetId/delivery").toString())
            if (generation == requestGeneration.intValue &&
                accountGeneration == api.accountGeneration) {
                deliveries.value = decoded
                errorText.value = null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the started state or disposing the
            // composable stops the work instead of showing an error.
            throw e
        } catch (error: Exception) {
            if (generation == requestGeneration.intValue &&
                accountGeneration == api.accountGeneration) {
                deliveries.value = null
                errorText.value = error.message ?: "Delivery status is unavailable."
            }
        } finally {
            // Only the latest load clears the flag. An older load that finishes early must not
            // re-enable the button while a newer one is still running.
            if (generation == requestGeneration.intValue &&
                accountGeneration == api.accountGeneration) {
                isRefreshing.value = false
            }
        }
    }

    LaunchedEffect(assetId, accountGen, lifecycle) {
        // The loop is cancelled when the lifecycle drops below started, and it restarts with an
        // immediate load when the lifecycle returns.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                load()
                delay(10_000)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Frame delivery", style = MaterialTheme.typography.titleMedium)
        Text(
            "Downloaded confirms a verified copy saved on the frame.",
            style = MaterialTheme.typography.bodySmall,
        )
        errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // This placeholder appears only before the first outcome. A failed load also leaves the
        // list null, but the error text then hides the placeholder.
        if (deliveries.value == null && errorText.value == null) {
            Text("Checking frame delivery…")
        }
        deliveries.value?.let { rows ->
            if (rows.isEmpty()) {
                Text("No active frame deliveries.")
            } else {
                rows.forEach { delivery ->
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(delivery.name, style = MaterialTheme.typography.titleSmall)
                        Text("${delivery.label()} · ${if (delivery.online) "Online" else "Offline"}")
                        delivery.nextStep()?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        // The report time is optional, so this line is skipped when it is null.
                        delivery.updatedAt?.let {
                            Text("Last report: $it", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        // The button is disabled only while the latest load is in flight.
        OutlinedButton(
            onClick = { scope.launch { load() } },
            enabled = !isRefreshing.value,
        ) {
            Text("Refresh delivery")
        }
    }
}
