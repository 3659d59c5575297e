/*
 * The Radar tab's cards. The radar card scans for offers (within the free tier's daily quota),
 * shows the live intercepted offer and the offer list filtered by the rider's cloud profile,
 * announces the top offer when the voice is on, keeps every listed offer in the local Room cache
 * (which the rider can clear) and carries out the rider's decision: a refusal or an acceptance
 * goes to the server, an accepted offer also into today's shift, the daily goal tracker, the net
 * earnings of the savings milestones and the cloud delivery log; a refused one counts as a bad ride
 * avoided, with its fuel cost saved. The rider's voice commands
 * (RadarVoiceCommands) use the same actions; focus mode turns the smart filter on or off. Today's
 * totals show in the Finanças tab. While the card is shown, high-demand zone crossings are felt
 * and, with the voice on, spoken.
 */
package com.example

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.radar.data.RadarCacheRepository
import com.example.radar.ui.screens.OfferListScreen
import com.example.radar.ui.screens.RadarMonitorScreen
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

@Composable
fun OfferRadarCards(voiceManager: NeuralVoiceManager, cloudViewModel: RiderCloudViewModel) {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { RadarCacheRepository.getInstance(context) }
    val offers = remember { mutableStateListOf<RadarOffer>() }
    val scannedCount = remember { mutableIntStateOf(0) }
    val voiceEnabled = remember { mutableStateOf(true) }
    val demoMode = remember { mutableStateOf(false) }
    var quotaMessage by remember { mutableStateOf<String?>(null) }
    val subscription by SubscriptionManager.subscriptionState.collectAsStateWithLifecycle()
    val profileState by cloudViewModel.profileState.collectAsStateWithLifecycle()
    val profile = (profileState as? CloudUiState.Success)?.data ?: RiderGoalProfile()
    val focusMode = remember { mutableStateOf(true) }
    // Today's shift as the voice commands read it aloud; its card is in the Finanças tab.
    var shift by remember { mutableStateOf(StartupShiftStorage.loadTodayShift(context)) }
    val filter = SmartRideFilterState(isEnabled = focusMode.value, minPricePerKm = profile.minGainPerKm)

    // Entering or leaving a high-demand zone vibrates and, with the voice on, says the zone's name
    LaunchedEffect(Unit) { HighDemandGeofenceMonitor.transitions().collect(GeofenceTransitionCollector(context, voiceManager, voiceEnabled)) }

    fun decide(offer: RadarOffer, action: String, source: String) {
        offers.remove(offer)
        RadarBackendSyncManager.sendOfferDecision(
            context, offer.id, offer.appName, offer.restaurant, offer.value, offer.distanceKm,
            offer.gainPerKm, action, brainSource = source, reasoning = offer.neuralDecision.reason
        )
        scope.launch { repository.updateOfferStatus(offer.id, action) }
    }

    fun scan() {
        if (!SubscriptionManager.registerOfferScan()) {
            quotaMessage = "Limite de ${subscription.dailyScansLimit} varreduras diárias do Plano Free atingido. Assine um plano para varrer sem limite."
            Toast.makeText(context, quotaMessage, Toast.LENGTH_LONG).show()
            return
        }
        quotaMessage = null
        // On the main thread, where the scan's toasts and list changes belong, whatever the
        // composition's own context.
        scope.launch(Dispatchers.Main) {
            val listed = offers.map { it.id }.toSet()
            scanDeliveryStacks(context, offers, voiceManager, scannedCount, voiceEnabled, demoMode)
            offers.filter { it.id !in listed }.forEach { cacheNewOffer(repository, it) }
        }
    }

    fun decline(offer: RadarOffer, source: String = "Toque na Tela") {
        HapticFeedbackHelper.vibrateDecline(context)
        SmartMarketingMilestoneManager.recordFuelSaved(context, offer.fuelCost, offer.distanceKm)
        decide(offer, "REJECTED", source)
    }

    fun accept(offer: RadarOffer, source: String) {
        HapticFeedbackHelper.vibrateAccept(context)
        shift = StartupShiftStorage.recordAcceptedTrip(
            context,
            StartupOffer(
                id = offer.id, appName = offer.appName, appColor = offer.appColor, restaurant = offer.restaurant,
                pickupAddress = offer.pickupAddress, destinationAddress = offer.destinationAddress,
                payout = offer.value, distanceKm = offer.distanceKm, estimatedMinutes = offer.timeMinutes,
                ratePerKm = offer.gainPerKm, isChained = offer.isMultiStack
            )
        )
        DailyGoalTrackerManager.getInstance(context).recordDeliveryEarnings(offer.value)
        SmartMarketingMilestoneManager.recordNetEarnings(context, offer.netProfit)
        cloudViewModel.syncAcceptedDelivery(offer.appName, offer.restaurant, offer.value, offer.distanceKm, offer.isMultiStack)
        decide(offer, "ACCEPTED", source)
        Toast.makeText(context, "Corrida aceita: ${brl(offer.value)}", Toast.LENGTH_SHORT).show()
    }

    RadarVoiceCommands(
        voiceManager, offers, filter, profile, shift,
        onAccept = { accept(it, "Comando de Voz") }, onDecline = { decline(it, "Comando de Voz") }, onOpenMaps = { openInMaps(context, it) }, onScan = ::scan,
        onFocus = { focusMode.value = it }, onSaveFilters = cloudViewModel::saveFiltersToCloud
    )

    CockpitCard("📡 Radar de ofertas") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("🔊 Voz", color = palette.textPrimary)
            Switch(checked = voiceEnabled.value, onCheckedChange = { voiceEnabled.value = it })
            Text("🎲 Demo", color = palette.textPrimary)
            Switch(checked = demoMode.value, onCheckedChange = { demoMode.value = it })
        }
        Text(
            if (subscription.isActive) "Varreduras ilimitadas (${subscription.tier.title})"
            else "Varreduras hoje: ${subscription.dailyScansUsed}/${subscription.dailyScansLimit} (${subscription.tier.title})",
            color = palette.textSecondary, fontSize = 12.sp
        )
        quotaMessage?.let { Text(it, color = palette.danger) }
        RadarMonitorScreen(offers.firstOrNull())
        OfferListScreen(
            offers = offers,
            filter = filter,
            onRefresh = ::scan,
            onDecline = ::decline,
            onOpenMaps = { offer -> openInMaps(context, offer) },
            onAccept = ::accept
        )
        voiceManager.lastOfferSummary?.let { Text("🗣️ ${it.fullSpeechText}", color = palette.textSecondary, fontSize = 12.sp) }
        Text("Ofertas varridas nesta sessão: ${scannedCount.intValue}", color = palette.textMuted, fontSize = 12.sp)
        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { clearLocalCache(repository, context) } }) {
            Text("🗑️ Limpar cache local")
        }
    }
}

/** Opens the pickup point in the rider's maps app. */
private fun openInMaps(context: Context, offer: RadarOffer) {
    val uri = Uri.parse("geo:${offer.pickupLat},${offer.pickupLng}?q=${Uri.encode(offer.pickupAddress)}")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Nenhum app de mapas instalado.", Toast.LENGTH_SHORT).show()
    }
}
