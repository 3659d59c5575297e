/*
 * The Mesclagens tab's own cards. SplitScreenRadarCard shows what the split-screen radar reads
 * through the accessibility service (the top and bottom windows and their offers, judged together by
 * MultiAppSynergyEngine), whether the service is on, and launches a chosen app pair side by side. MergeControlsCard holds the order
 * pool's controls: category filters, merge policy, vehicle and hold mode, saved through
 * FilterPreferencesManager by DeepOrderPoolMergingEngine. RankedCombosCard lists the pool's ranked
 * combos with their figures, steps and the analyses behind them, and lets the rider dismiss one.
 */
package com.example

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Same format as the Marketing helper: pt-BR decimal comma, no thousands grouping.
 */
private fun brlMerge(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

/** One selectable line: a radio or check mark and its label, the whole row clickable. */
@Composable
private fun MergeOptionRow(label: String, selected: Boolean, multi: Boolean = false, onSelect: () -> Unit) {
    // The whole row is selectable and calls onSelect. The testTag is built from the label, so two
    // rows with the same label on one screen share a tag.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect).testTag("merge_option_$label")
    ) {
        // The checkbox ignores the value it is given and just calls onSelect, so onSelect must
        // toggle for multi rows and set for single ones.
        if (multi) Checkbox(checked = selected, onCheckedChange = { onSelect() }) else RadioButton(selected = selected, onClick = onSelect)
        Text(label, color = LocalCockpitPalette.current.textPrimary, fontSize = 14.sp)
    }
}

@Composable
fun SplitScreenRadarCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val coordinator = SplitScreenDualRadarCoordinator.getInstance(context)
    val isSplit by coordinator.isSplitScreenActive.collectAsStateWithLifecycle()
    val top by coordinator.topWindowTelemetry.collectAsStateWithLifecycle()
    val bottom by coordinator.bottomWindowTelemetry.collectAsStateWithLifecycle()
    val selectedPair by coordinator.selectedPair.collectAsStateWithLifecycle()
    // A plain value, not a flow: it is checked again only when the card recomposes for some other
    // reason. Either a live service instance or the enabled setting counts as on.
    val serviceOn = JarvisAccessibilityService.getInstance() != null || JarvisAccessibilityService.isAccessibilityEnabled(context)

    CockpitCard("📱 Radar de tela dividida") {
        Text(
            if (serviceOn) "Leitura de tela ativa" else "Leitura de tela desativada (Acessibilidade)",
            color = if (serviceOn) palette.emerald else palette.amber
        )
        if (!serviceOn) {
            TextButton(onClick = { JarvisAccessibilityService.openAccessibilitySettings(context) }) { Text("Ativar na Acessibilidade") }
        }
        Text(if (isSplit) "Tela dividida detectada" else "Sem tela dividida", color = palette.textSecondary)
        // Each half has three cases: no window read, a window without an offer, or a window and
        // its latest offer.
        listOf("Topo" to top, "Base" to bottom).forEach { (label, window) ->
            val offer = window?.latestOffer
            Text(
                when {
                    window == null -> "$label: —"
                    offer == null -> "$label: ${window.appName} (sem oferta)"
                    else -> "$label: ${window.appName} • ${offer.restaurantName} • ${brlMerge(offer.value)} • ${offer.distanceKm} km"
                },
                color = palette.textPrimary, fontSize = 13.sp
            )
        }
        val topOffer = top?.latestOffer
        val bottomOffer = bottom?.latestOffer
        // Synergy is judged only when both halves have an offer. Each offer is turned into a
        // RadarOffer whose id joins the package and the timestamp.
        if (topOffer != null && bottomOffer != null) {
            // The two halves' offers are judged together as one multi-app pickup.
            fun radar(o: ScreenPoolOffer) = RadarOffer(
                id = "${o.packageName}_${o.timestamp}", appName = o.appName, restaurant = o.restaurantName,
                value = o.value, distanceKm = o.distanceKm, destinationAddress = o.dropoffAddress
            )
            // Evaluated again on every recomposition of the card; nothing is cached.
            val synergy = MultiAppSynergyEngine.evaluateSynergy(radar(topOffer), radar(bottomOffer))
            Text(synergy.headline, color = if (synergy.isSynergyApproved) palette.emerald else palette.amber, fontWeight = FontWeight.Bold)
            Text("${synergy.explanation} Nota ${synergy.synergyScore}/99.", color = palette.textPrimary, fontSize = 13.sp)
        }
        Text("Par de aplicativos", color = palette.textSecondary)
        // A pair counts as selected by its id, not by object identity.
        SplitScreenDualRadarCoordinator.PRECONFIGURED_PAIRS.forEach { pair ->
            MergeOptionRow(pair.displayName, selectedPair.id == pair.id) { coordinator.selectPair(pair) }
        }
        // Launches the pair selected at the moment of the tap.
        Button(onClick = { coordinator.launchSplitScreenPair(context, selectedPair) }, modifier = Modifier.testTag("btn_launch_split_pair")) {
            Text("Abrir par em tela dividida")
        }
    }
}

@Composable
fun MergeControlsCard() {
    val palette = LocalCockpitPalette.current
    // getInstance is used here and in RankedCombosCard, so both cards read the state of the
    // instance it returns.
    val engine = DeepOrderPoolMergingEngine.getInstance(LocalContext.current)
    val categories by engine.selectedCategories.collectAsStateWithLifecycle()
    val policy by engine.mergingPolicy.collectAsStateWithLifecycle()
    val vehicle by engine.vehicleCargoProfile.collectAsStateWithLifecycle()
    val hold by engine.isHoldModeEnabled.collectAsStateWithLifecycle()

    CockpitCard("⚙️ Regras de mesclagem") {
        Text("Categorias", color = palette.textSecondary)
        // Categories can be chosen several at a time; each row toggles only its own category.
        RideDeliveryCategory.entries.forEach { category ->
            MergeOptionRow("${category.emoji} ${category.shortLabel}", category in categories, multi = true) { engine.toggleCategoryFilter(category) }
        }
        Text("Política: ${policy.subtitle}", color = palette.textSecondary)
        // A new policy is saved together with the categories shown right now, with persist set to
        // true.
        CategoryMergingPolicy.entries.forEach { option ->
            MergeOptionRow(option.label, option == policy) { engine.setCategoryPreferences(categories, option, persist = true) }
        }
        Text("Veículo: ${vehicle.description}", color = palette.textSecondary)
        VehicleCargoProfile.entries.forEach { option ->
            MergeOptionRow(option.label, option == vehicle) { engine.setVehicleCargoProfile(option) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch passes its new value to toggleHoldMode.
            Switch(checked = hold, onCheckedChange = { engine.toggleHoldMode(it) }, modifier = Modifier.testTag("switch_hold_mode"))
            Text(" Trava tática (segura os combos)", color = palette.textPrimary)
        }
    }
}

@Composable
fun RankedCombosCard() {
    val palette = LocalCockpitPalette.current
    val engine = DeepOrderPoolMergingEngine.getInstance(LocalContext.current)
    // The four flows are collected only while the lifecycle is active, so the card stops updating
    // in the background.
    val combos by engine.rankedCombos.collectAsStateWithLifecycle()
    val pool by engine.scannedPoolOffers.collectAsStateWithLifecycle()
    val history by engine.comboHistory.collectAsStateWithLifecycle()
    val notice by engine.activeIncidentNotice.collectAsStateWithLifecycle()

    CockpitCard("🔀 Combos do pool") {
        Text("${pool.size} ofertas no pool • ${combos.size} combos • histórico ${history.size}", color = palette.textSecondary)
        // The notice stays until OK is tapped.
        notice?.let {
            Text(it, color = palette.amber)
            TextButton(onClick = { engine.dismissIncidentNotice() }) { Text("OK") }
        }
        if (combos.isEmpty()) Text("Nenhum combo aprovado ainda.", color = palette.textMuted)
        // Numbers the combos from 1, in the order rankedCombos lists them.
        combos.forEachIndexed { index, combo ->
            Text(
                "${index + 1}. ${if (combo.isDiamondDeal) "💎 " else ""}${combo.primaryOffer.appName} + ${combo.secondaryOffer.appName} • ${combo.categoryBadge}",
                color = if (combo.isDiamondDeal) palette.emerald else palette.textPrimary, fontWeight = FontWeight.Bold
            )
            // The score is cut down by toInt, not rounded: 87.9 shows as 87.
            Text(
                "Receita ${brlMerge(combo.totalGrossRevenue)} • Lucro ${brlMerge(combo.netProfit)} (${brlMerge(combo.netProfitPerHour)}/h) • " +
                    "Desvio +${combo.extraDeviationMeters}m (+${combo.estimatedExtraMinutes} min) • Segurança ${combo.slaSafetyScore}/100 • Score ${combo.optimizationScore.toInt()}",
                color = palette.textPrimary, fontSize = 13.sp
            )
            combo.executionSteps.forEach { Text(it, color = palette.textSecondary, fontSize = 12.sp) }
            Text(combo.justification, color = palette.textSecondary, fontSize = 12.sp)
            // listOfNotNull drops each analysis a combo lacks, so a combo with none shows no lines
            // here; a hybrid chain shows its badge label and its short title.
            val analyses = listOfNotNull(
                combo.corridorDescription,
                combo.angularResult?.explanation,
                combo.kitchenResult?.explanation,
                combo.haversineEvaluation?.explanation,
                combo.hybridChain?.let { "${it.strategy.badgeLabel}: ${it.strategy.shortTitle}" }
            )
            analyses.forEach { Text(it, color = palette.textMuted, fontSize = 12.sp) }
            // The combo is dismissed by its id.
            TextButton(onClick = { engine.dismissCombo(combo.id) }) { Text("Descartar") }
        }
    }
}
