/*
 * The "Em rota" section of the Mesclagens tab: the tools the rider uses during a run. The kitchen
 * card counts the orders waiting at the counters down each second with the pickup sequence and
 * advice; the geofence card follows the rider's speed and the chosen restaurant density and lists
 * which curated stacks pick up inside the perimeter; the stack card cancels one order of a stacked
 * run, applies the verdict to the run, its earnings, the cache and the server, and lets the rider
 * dismiss the alert; the conflict card resolves a lost offer race or asks about a cancellation in
 * transit; the signal card simulates losing and getting back the network. While the signal is
 * lost, the rider's actions here are queued and sent when it returns.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.data.RadarCacheRepository
import java.util.Locale

/**
 * Formats a value as Brazilian reais with two decimals in the pt-BR locale, so 12.5 becomes "R$
 * 12,50" with a comma as the decimal separator.
 */
private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

/** While the signal is lost, an action taken here waits in the offline queue. */
private fun queueIfOffline(action: String) {
    // Only the OFFLINE_TUNNEL state records the action; in any other state nothing is queued, and
    // the caller's action has already gone ahead.
    if (OfflineSignalSimulationEngine.state.value.networkState == OfflineSignalSimulationEngine.NetworkSimulationState.OFFLINE_TUNNEL) {
        OfflineSignalSimulationEngine.recordActionWhileOffline(action)
    }
}

/**
 * The stacked runs the rider is on, accepted and booked in today's route earnings; kept for the
 * whole session, so switching tabs loses no cancellation.
 */
private object InRouteStacks {
    /**
     * The runs are seeded once from the curated stacks when the object is first touched. As
     * snapshot state, the cards that read them recompose when a cancellation changes them.
     */
    val offers = mutableStateListOf<RadarOffer>().apply { addAll(MergedDeliverySearchEngine.curatedMergedStacks) }
    /**
     * Each run is mirrored as a completed-delivery entry with status "em rota", sharing the run's
     * id, so a cancellation can match the entry to its run.
     */
    val completed = mutableStateListOf<CompletedDeliveryItem>().apply {
        addAll(offers.map { CompletedDeliveryItem(it.id, it.restaurant, it.appName, it.value, it.distanceKm, it.timeMinutes, it.netProfit, "em rota") })
    }
    /**
     * The starting totals are plain sums over the seeded runs: two runs worth 20.0 and 15.0 start
     * earnings at 35.0. After that, they change only through the deltas the manager reports.
     */
    var earnings by mutableDoubleStateOf(offers.sumOf { it.value })
    var distanceKm by mutableDoubleStateOf(offers.sumOf { it.distanceKm })

    /** Applies a cancellation the manager worked out to the runs, their earnings, cache and server. */
    fun apply(context: Context, event: StackCancellationEvent) {
        // The manager edits both lists in place and reports how much earnings and kilometres
        // change through the two callbacks, which add those deltas to the running totals.
        StackedOrderCancellationManager.applyCancellationToState(
            context, event, offers, completed,
            onAdjustTodayEarnings = { earnings += it },
            onAdjustTotalKm = { distanceKm += it }
        )
        // The cancellation is applied locally first in every case; while the signal is lost, it is
        // also queued by restaurant name.
        queueIfOffline("Cancelamento de ${event.cancelledRestaurant}")
    }
}

/**
 * The five cards are emitted one after another with no layout of their own, so the caller's
 * container decides how they stack.
 */
@Composable
fun InRouteOperationsSection() {
    val palette = LocalCockpitPalette.current
    Text("🛵 Em rota", color = palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    KitchenTimersCard()
    DynamicGeofenceCard()
    StackCancellationCard()
    ConflictResolutionCard()
    SignalLossCard()
}

@Composable
private fun KitchenTimersCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    // The card only reads the engine's stack state, so the countdown shown changes only when the
    // engine publishes new values.
    val stack by KitchenWaitTimerEngine.stackState.collectAsState()
    // The timer loop is started each time the card enters composition; the key Unit keeps
    // recompositions from starting it again.
    LaunchedEffect(Unit) { KitchenWaitTimerEngine.startTimerLoop(context) }

    CockpitCard("⏱️ Pedidos na cozinha") {
        // This when has no else branch, so it must cover every kitchen status; adding a status to
        // the enum forces a label here.
        stack.orders.forEach { order ->
            val status = when (order.status) {
                KitchenWaitTimerEngine.OrderKitchenStatus.PREPARING -> "Em preparo"
                KitchenWaitTimerEngine.OrderKitchenStatus.ALMOST_READY -> "Quase pronto"
                KitchenWaitTimerEngine.OrderKitchenStatus.READY_AT_COUNTER -> "Pronto no balcão"
                KitchenWaitTimerEngine.OrderKitchenStatus.PICKED_UP -> "Retirado"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight of 1 lets the text take the row's leftover width, which keeps the
                // pickup button at the right edge.
                Text(
                    "${order.appName} · ${order.restaurantName} · ${KitchenWaitTimerEngine.formatTime(order.remainingSeconds)} · $status",
                    color = palette.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f)
                )
                // A picked-up order loses its button, so it can't be marked again from here.
                if (order.status != KitchenWaitTimerEngine.OrderKitchenStatus.PICKED_UP) {
                    // The test tag carries the order id, so each order's button can be found on
                    // its own.
                    TextButton(
                        onClick = {
                            KitchenWaitTimerEngine.markOrderPickedUp(order.orderId)
                            queueIfOffline("Pedido retirado: ${order.restaurantName}")
                        },
                        modifier = Modifier.testTag("kitchen_pickup_${order.orderId}")
                    ) { Text("Retirei") }
                }
            }
        }
        Text(stack.recommendedPickupSequence, color = palette.emerald, fontSize = 13.sp)
        Text(stack.tacticalAdvice, color = palette.textSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two scenarios differ only in the flag passed to resetScenario.
            OutlinedButton(onClick = { KitchenWaitTimerEngine.resetScenario(fastFoodFirst = true) }) { Text("Cenário fast food") }
            OutlinedButton(onClick = { KitchenWaitTimerEngine.resetScenario(fastFoodFirst = false) }) { Text("Cenário pizzaria") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun DynamicGeofenceCard() {
    val palette = LocalCockpitPalette.current
    val geofence by DynamicGeofencingEngine.geofenceState.collectAsState()
    val location by LocationService.globalLocationState.collectAsState()
    // The radius follows each speed the location services publish
    LaunchedEffect(Unit) { LocationService.globalLocationState.collect { DynamicGeofencingEngine.recalculate(it.currentSpeedKmh) } }

    CockpitCard("📍 Geofence dinâmica") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Choosing a chip recalculates at once, with the latest speed shown and the chosen
            // profile, instead of waiting for the next location update.
            DynamicGeofencingEngine.RestaurantDensityProfile.entries.forEach { profile ->
                FilterChip(
                    selected = geofence.densityProfile == profile,
                    onClick = { DynamicGeofencingEngine.recalculate(location.currentSpeedKmh, profile) },
                    label = { Text(profile.label, fontSize = 12.sp) }
                )
            }
        }
        // %d needs whole-number values and %% prints a literal percent sign. For example, 18.0
        // km/h with a 450 m radius and 60 reads "18,0 km/h · raio 450 m · mesclagem 60%".
        Text(
            String.format(Locale("pt", "BR"), "%.1f km/h · raio %d m · mesclagem %d%%", geofence.currentSpeedKmh, geofence.computedRadiusMeters, geofence.mergeProbabilityPercent),
            color = palette.textPrimary
        )
        Text(geofence.tacticalExplanation, color = palette.textSecondary, fontSize = 13.sp)
        // Without a GPS fix the rider counts as standing at the radar's default position
        MergedDeliverySearchEngine.curatedMergedStacks.forEach { offer ->
            val meters = if (location.isTracking) offer.distanceFromPilotKm(location.latitude, location.longitude) * 1000 else offer.distanceFromPilotKm() * 1000
            // The perimeter check works in metres, so a stack 1.2 km away is tested as 1200 m
            // against the computed radius.
            val inside = DynamicGeofencingEngine.isOfferWithinDynamicPerimeter(meters)
            // toInt truncates the label's distance, so 1234.9 m shows as 1234 m, while the check
            // above used the exact value.
            Text(
                "${if (inside) "✅ No perímetro" else "⛔ Fora do perímetro"}: ${offer.restaurant} (${meters.toInt()} m)",
                color = if (inside) palette.emerald else palette.textMuted, fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun StackCancellationCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val alert by StackedOrderCancellationManager.activeCancellationAlert.collectAsState()
    // The runs in progress are in the local cache as accepted, so a cancellation can mark them
    LaunchedEffect(Unit) {
        // The repository is looked up from the composable's context each time the effect runs.
        val repository = RadarCacheRepository.getInstance(context)
        // The effect loops over a copy, so a cancellation that changes the shared list while this
        // runs doesn't disturb the loop. Each run is cached and then marked ACCEPTED.
        InRouteStacks.offers.toList().forEach { cacheNewOffer(repository, it); repository.updateOfferStatus(it.id, "ACCEPTED") }
    }

    CockpitCard("🧩 Corridas mescladas em rota") {
        InRouteStacks.offers.forEach { offer ->
            Text("${offer.appName} · ${offer.restaurant} · ${brl(offer.value)} · ${String.format(Locale("pt", "BR"), "%.1f km", offer.distanceKm)}", color = palette.textPrimary, fontSize = 13.sp)
            // Each sub-order gets its own cancel button; the manager works out the verdict from
            // the run and the cancelled restaurant's name.
            offer.subOrders.forEach { sub ->
                TextButton(onClick = {
                    InRouteStacks.apply(context, StackedOrderCancellationManager.processSubOrderCancellation(context, offer, sub.restaurant))
                }) { Text("✖ ${sub.appName} cancelou ${sub.restaurant}", fontSize = 12.sp) }
            }
        }
        // The totals are snapshot state, so this line updates right after a cancellation applies
        // its deltas.
        Text("Ganhos em rota: ${brl(InRouteStacks.earnings)} · ${String.format(Locale("pt", "BR"), "%.1f km", InRouteStacks.distanceKm)}", color = palette.textSecondary)
        // The simulated cancellation is picked by the manager from the whole list of runs in
        // progress.
        Button(onClick = {
            InRouteStacks.apply(context, StackedOrderCancellationManager.simulateStackCancellation(context, InRouteStacks.offers))
        }) { Text("Simular cancelamento na pilha") }
        // The verdict block shows only while the manager's alert flow holds an event.
        alert?.let { event ->
            Text(event.verdictTitle, color = if (event.isViable) palette.emerald else palette.danger, fontWeight = FontWeight.Bold)
            Text(event.explanation, color = palette.textPrimary, fontSize = 13.sp)
            OutlinedButton(onClick = { StackedOrderCancellationManager.dismissAlert() }) { Text("Dispensar alerta") }
        }
    }
}

@Composable
private fun ConflictResolutionCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val conflicts by MultiAppConflictResolutionEngine.engineState.collectAsState()

    CockpitCard("⚔️ Conflitos entre apps") {
        Text(conflicts.lastResolutionMessage, color = palette.textPrimary, fontSize = 13.sp)
        Text("Conflitos resolvidos: ${conflicts.totalConflictsResolved} · Taxas recuperadas: ${brl(conflicts.recoveredRevenueBrl)}", color = palette.textSecondary, fontSize = 12.sp)
        // Copying the incident into a local value lets the null check below narrow its type for
        // the prompt.
        val incident = conflicts.activeIncident
        // The confirmation prompt needs both the waiting flag and an incident; in any other state,
        // the two trigger buttons show instead.
        if (conflicts.isAwaitingDriverConfirmation && incident != null) {
            Text(
                "${incident.cancelledAppName} cancelou ${incident.cancelledRestaurant}. Seguir só com ${incident.remainingAppName} (${incident.remainingRestaurant}, ${brl(incident.remainingPayoutBrl)}, ${incident.recalculatedKm} km)?",
                color = palette.amber, fontSize = 13.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The queued label uses the incident read at composition, which is the one the
                // prompt showed.
                Button(onClick = {
                    MultiAppConflictResolutionEngine.confirmRecalculation(context)
                    queueIfOffline("Rota recalculada para ${incident.remainingAppName}")
                }) { Text("Recalcular rota") }
                OutlinedButton(onClick = {
                    MultiAppConflictResolutionEngine.dismissWithoutRecalculation()
                    queueIfOffline("Rota mantida")
                }) { Text("Manter rota") }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These two buttons only start a conflict in the engine; the result appears in the
                // resolution message above.
                OutlinedButton(onClick = { MultiAppConflictResolutionEngine.handleOfferLostRaceCondition(context) }) { Text("Oferta perdida", fontSize = 12.sp) }
                OutlinedButton(onClick = { MultiAppConflictResolutionEngine.handleInTransitCancellation(context) }) { Text("Cancelado em trânsito", fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun SignalLossCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val signal by OfflineSignalSimulationEngine.state.collectAsState()
    // Being offline is judged only by the simulated network state, not by the device's real
    // connection.
    val offline = signal.networkState == OfflineSignalSimulationEngine.NetworkSimulationState.OFFLINE_TUNNEL

    CockpitCard("📶 Sinal da rede") {
        Text(signal.lastEventMessage, color = if (offline) palette.danger else palette.emerald, fontSize = 13.sp)
        signal.activeDeliveries.forEach {
            Text("${it.appName} · ${it.restaurant} → ${it.customerAddress} · ${brl(it.payoutBrl)}", color = palette.textSecondary, fontSize = 12.sp)
        }
        // The queue count comes from the same state that queueIfOffline writes to, so actions
        // taken on the other cards appear here.
        Text("Ações na fila offline: ${signal.pendingBufferedActions.size}", color = palette.textPrimary, fontSize = 13.sp)
        signal.pendingBufferedActions.forEach { Text("• $it", color = palette.textMuted, fontSize = 12.sp) }
        // Only one button is offered at a time: restore while offline, and simulate a loss
        // otherwise.
        if (offline) {
            Button(onClick = { OfflineSignalSimulationEngine.simulateSignalRestoration(context) }) { Text("Restaurar sinal") }
        } else {
            OutlinedButton(onClick = { OfflineSignalSimulationEngine.simulateSignalLoss(context) }) { Text("Simular perda de sinal") }
        }
    }
}
