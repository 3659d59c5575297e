/*
 * The radar's offer screens. OfferListScreen lists the offers (newest first, or in the sort the
 * rider picks), each with its category, figures, neural decision and the RECUSAR, MAPS and ACEITAR
 * buttons; offers outside the rider's smart filter are left out and counted. RadarMonitorScreen
 * shows the live intercepted offer, the newest one. Both take their button and header contents
 * from the ComposableSingletons objects beside them.
 */
package com.example.radar.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.OfferSortOrder
import com.example.RadarOffer
import com.example.SmartRideFilterState
import com.example.TouchAcceptAction
import com.example.LocalCockpitPalette
import com.example.radar.ui.theme.NeonEmerald
import java.util.Locale

/**
 * Both formatters below use this one locale, so amounts and distances take a decimal comma.
 */
private val ptBr = Locale("pt", "BR")
/**
 * Example: 18.5 becomes "R$ 18,50".
 */
private fun brl(value: Double) = String.format(ptBr, "R$ %.2f", value)
/**
 * One decimal place: 3.2 becomes "3,2 km".
 */
private fun km(value: Double) = String.format(ptBr, "%.1f km", value)

/** With no sort picked the list keeps its own order, newest first; tapping a picked sort clears it. */
@Composable
fun OfferListScreen(
    offers: List<RadarOffer> = emptyList(),
    filter: SmartRideFilterState = SmartRideFilterState(),
    onRefresh: () -> Unit = {},
    onDecline: (RadarOffer) -> Unit = {},
    onOpenMaps: (RadarOffer) -> Unit = {},
    onAccept: (RadarOffer, String) -> Unit = { _, _ -> },
) {
    // remember, not rememberSaveable, holds the sort, so it goes back to none whenever the screen
    // leaves composition or the activity is recreated.
    var sortOrder by remember { mutableStateOf<OfferSortOrder?>(null) }
    // Filtering happens before sorting, so every sort works only on the offers that pass the
    // rider's filter.
    val passing = offers.filter { filter.matches(it.gainPerKm, it.distanceKm) }
    val shown = when (sortOrder) {
        null -> passing
        // Offers the neural decision accepts come first, then each group by confidence, highest
        // first. Example: accept 0.6, reject 0.9, accept 0.8 become accept 0.8, accept 0.6, reject
        // 0.9.
        OfferSortOrder.RECOMMENDED -> passing.sortedWith(compareByDescending<RadarOffer> { it.neuralDecision.isAccept }
            .thenByDescending { it.neuralDecision.confidence })
        OfferSortOrder.HIGHEST_VALUE -> passing.sortedByDescending { it.value }
        OfferSortOrder.SHORTEST_DISTANCE -> passing.sortedBy { it.distanceKm }
        OfferSortOrder.BEST_PROFIT_KM -> passing.sortedByDescending { it.gainPerKm }
    }
    val palette = LocalCockpitPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count is of the offers shown, that is the filtered ones, not of all offers
            // received.
            Text("Ofertas (${shown.size})", color = palette.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onRefresh, content = ComposableSingletonsOfferListScreen.refreshIcon)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per sort entry. Tapping the picked chip sets the sort back to
            // null, which restores the list order.
            OfferSortOrder.entries.forEach { order ->
                FilterChip(
                    selected = sortOrder == order,
                    onClick = { sortOrder = if (sortOrder == order) null else order },
                    label = { Text(order.label, fontSize = 11.sp) }
                )
            }
        }
        // Example: 5 offers with 3 passing give "2 oferta(s) fora do seu filtro"; the line is
        // hidden when none are left out.
        val hidden = offers.size - passing.size
        if (hidden > 0) {
            Text(
                "$hidden oferta(s) fora do seu filtro (mín. ${brl(filter.minPricePerKm)}/km, até ${km(filter.maxDistanceKm)})",
                color = palette.textSecondary, fontSize = 12.sp
            )
        }
        // The same empty message shows whether no offers arrived or every offer was filtered out.
        if (shown.isEmpty()) Text("Nenhuma oferta na lista. Toque em atualizar para varrer.", color = palette.textSecondary, fontSize = 13.sp)
        // The rows are built in a plain loop inside the Column, so every shown offer is composed
        // at once, with no lazy paging.
        shown.forEach { offer ->
            HorizontalDivider()
            OfferRow(offer)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { onDecline(offer) }, content = ComposableSingletonsOfferListScreen.declineButtonContent)
                OutlinedButton(onClick = { onOpenMaps(offer) }, content = ComposableSingletonsOfferListScreen.mapsButtonContent)
                // The click handler is a TouchAcceptAction built from onAccept and the offer; this
                // screen never supplies onAccept's String argument itself.
                Button(
                    onClick = TouchAcceptAction(onAccept, offer),
                    colors = ButtonDefaults.buttonColors(containerColor = NeonEmerald),
                    content = ComposableSingletonsOfferListScreen.acceptButtonContent
                )
            }
        }
    }
}

@Composable
private fun OfferRow(offer: RadarOffer) {
    val palette = LocalCockpitPalette.current
    val decision = offer.neuralDecision
    Text("${offer.appName} · ${offer.restaurant}", color = offer.appColor, fontWeight = FontWeight.Bold)
    Text("${offer.category.emoji} ${offer.category.shortLabel}", color = palette.textSecondary, fontSize = 12.sp)
    Text("${brl(offer.value)} · ${km(offer.distanceKm)} · ${brl(offer.gainPerKm)}/km", color = palette.textPrimary)
    Text("Combustível ${brl(offer.fuelCost)} · Lucro líquido ${brl(offer.netProfit)}", color = palette.textSecondary, fontSize = 12.sp)
    // The verdict, confidence percent and reason share one line, in green for accept and red for
    // reject.
    Text(
        "🧠 ${if (decision.isAccept) "ACEITAR" else "RECUSAR"} ${decision.confidencePercent}% · ${decision.reason}",
        color = if (decision.isAccept) palette.emerald else palette.danger,
        fontSize = 12.sp
    )
}

/** A bounded list, so it can sit inside a scrolling column. */
@Composable
fun RadarMonitorScreen(offer: RadarOffer?, modifier: Modifier = Modifier) {
    val palette = LocalCockpitPalette.current
    LazyColumn(modifier.heightIn(max = 240.dp)) {
        // There are three items: the header, then the offer or a placeholder, then a bottom
        // spacer. A lazy item places several children on top of each other, which is why the offer
        // rows sit in their own Column.
        item(content = ComposableSingletonsRadarMonitorScreen.interceptedOfferHeader)
        item {
            if (offer == null) {
                Text("Nenhuma oferta interceptada ainda.", color = palette.textSecondary, fontSize = 13.sp)
            } else {
                Column { OfferRow(offer) }
            }
        }
        item(content = ComposableSingletonsRadarMonitorScreen.bottomSpacer)
    }
}
