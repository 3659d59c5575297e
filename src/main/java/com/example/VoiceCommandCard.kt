/*
 * The Radar tab's voice command card: the listening switch (asking for the microphone first), the
 * voice level, the last spoken text (VoiceCommandTextCollector), the command found in it, the
 * cockpit's answer and any error from VoiceCommandState. The card carries out the radar on/off,
 * health and help commands itself; RadarVoiceCommands carries out the offer commands with the radar
 * card's own actions: accept or refuse the top offer (of one app or any), read it, open it in the
 * maps app, scan for merged stacks, read the shift's earnings, focus mode (the rider's smart filter
 * on or off) and the minimum-offer presets of the cloud filter.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.network.HostingerLatencyMonitor
import java.util.Locale

/**
 * The HELP branch below reads this whole string aloud. Its phrases name the commands that this
 * card and RadarVoiceCommands act on.
 */
private const val VOICE_HELP = "Comandos: aceitar ou recusar, com iFood, Rappi, Uber ou 99; ler oferta; navegar; " +
    "buscar mescladas; ganhos; saúde do sistema; radar ligar ou desligar; modo foco ligar ou desligar; " +
    "filtro mínimo 15, 20 ou 30; filtro padrão."

/**
 * Both LaunchedEffects are keyed on vm alone. They restart only when a different manager is passed
 * in, not on recomposition, so radarViewModel and context are the ones captured when the effect
 * started.
 */
@Composable
fun VoiceCommandCard(vm: NeuralVoiceManager, radarViewModel: RadarViewModel = viewModel()) {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and picks the
    // latest value up again on return.
    val state by vm.voiceState.collectAsStateWithLifecycle()
    // VoiceCommandTextCollector writes this holder and the "Último comando" line reads it. It
    // survives recomposition only, and an empty value shows as "—".
    val lastVoiceCommandText = remember { mutableStateOf("") }
    // The permission result goes to vm first. Listening starts only when the permission was
    // granted; a denial starts nothing.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        vm.onPermissionResult(granted)
        if (granted) vm.startListening()
    }

    // This is its own coroutine, so recording the spoken text never waits on the command handling
    // in the effect below.
    LaunchedEffect(vm) { vm.voiceCommands.collect(VoiceCommandTextCollector(lastVoiceCommandText)) }
    LaunchedEffect(vm) {
        // The spoken text in the pair is ignored here. Commands outside the three branches fall to
        // else, leaving them to RadarVoiceCommands.
        vm.voiceCommands.collect { (command, _) ->
            when (command) {
                VoiceActionCommand.RADAR_ON, VoiceActionCommand.RADAR_OFF -> {
                    val wanted = command == VoiceActionCommand.RADAR_ON
                    // The live service flag decides. When the radar is already in the asked state,
                    // for example on and "radar ligar" is heard, only a spoken reply is given and
                    // neither call below runs.
                    if (RadarKeepAliveForegroundService.isRadarMonitoringActive.value == wanted) {
                        vm.reply(if (wanted) "O radar já está ligado." else "O radar já está pausado.")
                    } else {
                        // The same steps as the radar card's switch, which also say the new state.
                        radarViewModel.toggleRadar()
                        RadarKeepAliveForegroundService.toggleRadarState(context)
                    }
                }
                VoiceActionCommand.READ_HEALTH -> {
                    // This reads the monitor's value at the moment the command arrives; the card
                    // does not observe it.
                    val health = HostingerLatencyMonitor.latencyState.value
                    // Example: statusDescription "Online", averageLatencyMs 120 and
                    // totalCallsCount 8 give "Servidor: Online. Latência média de 120
                    // milissegundos em 8 chamadas."; the reserve-engine sentence is appended only
                    // while the fallback is active.
                    vm.reply("Servidor: ${health.statusDescription}. Latência média de ${health.averageLatencyMs} milissegundos em ${health.totalCallsCount} chamadas." +
                        if (health.isFallbackToLocalEngineActive) " Motor local de reserva ativo." else "")
                }
                VoiceActionCommand.HELP -> vm.reply(VOICE_HELP)
                else -> Unit
            }
        }
    }

    CockpitCard("🎙️ Comandos de voz") {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.isListening) "🟢 Ouvindo (${state.engineName})" else "⏸️ Microfone desligado",
                color = palette.textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // checked follows state.isListening, so the switch shows what the manager reports, not
            // the tap. Turning it on checks RECORD_AUDIO first: if granted, listening starts at
            // once; otherwise the system prompt opens and its result is handled by the launcher
            // above.
            Switch(
                modifier = Modifier.testTag("voice_listen_switch"),
                checked = state.isListening,
                onCheckedChange = { listen ->
                    when {
                        !listen -> vm.stopListening()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> vm.startListening()
                        else -> microphone.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            )
        }
        // The bar shows only while listening; Material's indicator expects a fraction from 0 to 1.
        if (state.isListening) LinearProgressIndicator(progress = { state.audioLevelFraction }, modifier = Modifier.fillMaxWidth())
        Text("Último comando: ${lastVoiceCommandText.value.ifEmpty { "—" }}", color = palette.textSecondary)
        // The detected command is shown by its enum name, as spoken commands map to
        // VoiceActionCommand entries.
        state.detectedCommand?.let { Text("Comando detectado: ${it.name}", color = palette.emerald, fontSize = 12.sp) }
        vm.lastReply?.let { Text("🗣️ $it", color = palette.textSecondary, fontSize = 12.sp) }
        state.errorMessage?.let { Text(it, color = palette.danger, fontSize = 12.sp) }
        Text("Diga \"ajuda\" para ouvir os comandos.", color = palette.textMuted, fontSize = 12.sp)
    }
}

/**
 * The pt-BR locale gives a decimal comma: 18.5 becomes "R$ 18,50".
 */
private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

/** The offer the command is about: the first listed one within the filter, of the named app if any. */
private fun VoiceActionCommand.topOffer(offers: List<RadarOffer>, filter: SmartRideFilterState): RadarOffer? {
    // Commands that name no app map to "", and every name contains "". So READ_OFFER,
    // OPEN_NAVIGATION and any ACCEPT or DECLINE outside these four take the first filtered offer
    // of any app.
    val app = when (this) {
        VoiceActionCommand.ACCEPT_IFOOD, VoiceActionCommand.DECLINE_IFOOD -> "ifood"
        VoiceActionCommand.ACCEPT_RAPPI, VoiceActionCommand.DECLINE_RAPPI -> "rappi"
        VoiceActionCommand.ACCEPT_UBER, VoiceActionCommand.DECLINE_UBER -> "uber"
        VoiceActionCommand.ACCEPT_99, VoiceActionCommand.DECLINE_99 -> "99"
        else -> ""
    }
    // The name is lowercased with Locale.ROOT before the substring test, so "Uber Eats" matches
    // "uber". The order of the list decides which matching offer is picked.
    return offers.firstOrNull { filter.matches(it.gainPerKm, it.distanceKm) && it.appName.lowercase(Locale.ROOT).contains(app) }
}

/** Carries out the offer commands with the radar card's own actions. */
@Composable
fun RadarVoiceCommands(
    vm: NeuralVoiceManager,
    offers: List<RadarOffer>,
    filter: SmartRideFilterState,
    profile: RiderGoalProfile,
    shift: StartupShiftData,
    onAccept: (RadarOffer) -> Unit,
    onDecline: (RadarOffer) -> Unit,
    onOpenMaps: (RadarOffer) -> Unit,
    onScan: () -> Unit,
    onFocus: (Boolean) -> Unit,
    onSaveFilters: (dailyGoal: Double, minGainPerKm: Double, minOfferValue: Double) -> Unit
) {
    // The LaunchedEffect below lives as long as vm. These wrappers let its collector read the
    // newest offers, filter, profile, shift and callbacks without restarting; without them it
    // would keep the values of the first composition.
    val listed by rememberUpdatedState(offers)
    val activeFilter by rememberUpdatedState(filter)
    val goal by rememberUpdatedState(profile)
    val today by rememberUpdatedState(shift)
    val accept by rememberUpdatedState(onAccept)
    val decline by rememberUpdatedState(onDecline)
    val openMaps by rememberUpdatedState(onOpenMaps)
    val scan by rememberUpdatedState(onScan)
    val focus by rememberUpdatedState(onFocus)
    val saveFilters by rememberUpdatedState(onSaveFilters)
    LaunchedEffect(vm) {
        // An offer command is recognised by its name prefix, so every ACCEPT_* and DECLINE_* entry
        // counts, along with READ_OFFER and OPEN_NAVIGATION.
        vm.voiceCommands.collect { (command, _) ->
            val offerCommand = command.name.startsWith("ACCEPT") || command.name.startsWith("DECLINE") ||
                command == VoiceActionCommand.READ_OFFER || command == VoiceActionCommand.OPEN_NAVIGATION
            val offer = if (offerCommand) command.topOffer(listed, activeFilter) else null
            // FILTER_RESET takes the minimum of a freshly built RiderGoalProfile, not the rider's
            // saved one; commands that are not presets leave minimum null.
            val minimum = when (command) {
                VoiceActionCommand.FILTER_MIN_15 -> 15.0
                VoiceActionCommand.FILTER_MIN_20 -> 20.0
                VoiceActionCommand.FILTER_MIN_30 -> 30.0
                VoiceActionCommand.FILTER_RESET -> RiderGoalProfile().minOfferValue
                else -> null
            }
            when {
                // This branch must come before the next one. An offer command with no match gets a
                // spoken reply, while any other command also has a null offer and is ignored by
                // this when.
                offerCommand && offer == null -> vm.reply("Nenhuma oferta na lista para este comando.")
                offer == null -> Unit
                command == VoiceActionCommand.READ_OFFER ->
                    vm.announceNewOffer(offer.appName, offer.restaurant, offer.value, offer.distanceKm, offer.gainPerKm, offer.neuralDecision.decision)
                command == VoiceActionCommand.OPEN_NAVIGATION -> { openMaps(offer); vm.reply("Abrindo o mapa até ${offer.restaurant}.") }
                // Only ACCEPT and DECLINE commands can reach this point with an offer, so the else
                // below handles every DECLINE variant.
                command.name.startsWith("ACCEPT") -> { accept(offer); vm.reply("Aceita: ${offer.appName}, ${offer.restaurant}.") }
                else -> { decline(offer); vm.reply("Recusada: ${offer.appName}, ${offer.restaurant}.") }
            }
            when {
                // Every command reaches this second when. Offer commands match none of its
                // branches because their minimum is null. The reply is given before the scan
                // starts.
                command == VoiceActionCommand.SEARCH_MERGED -> { vm.reply("Buscando entregas mescladas."); scan() }
                // Example: earningsBrl 85.0, tripsCount 6 and dailyGoalBrl 300.0 give "Hoje: R$
                // 85,00 em 6 corrida(s), meta de R$ 300,00."
                command == VoiceActionCommand.READ_EARNINGS ->
                    vm.reply("Hoje: ${brl(today.earningsBrl)} em ${today.tripsCount} corrida(s), meta de ${brl(goal.dailyGoalBrl)}.")
                command == VoiceActionCommand.FOCUS_ON || command == VoiceActionCommand.FOCUS_OFF -> {
                    val on = command == VoiceActionCommand.FOCUS_ON
                    focus(on)
                    vm.reply(if (on) "Modo foco ligado: só ofertas dentro do seu filtro." else "Modo foco desligado: todas as ofertas.")
                }
                // Example: FILTER_MIN_20 with a saved dailyGoalBrl of 300.0 and minGainPerKm of
                // 2.0 calls saveFilters(300.0, 2.0, 20.0). The reply is "Filtro: ganho mínimo de
                // R$ 2,00 por km e oferta mínima de R$ 20,00."
                minimum != null -> {
                    // The minimum-offer presets keep the rest of the rider's saved filter; "padrão" sets the default minimum.
                    val minGain = if (command == VoiceActionCommand.FILTER_RESET) RiderGoalProfile().minGainPerKm else goal.minGainPerKm
                    saveFilters(goal.dailyGoalBrl, minGain, minimum)
                    vm.reply("Filtro: ganho mínimo de ${brl(minGain)} por km e oferta mínima de ${brl(minimum)}.")
                }
            }
        }
    }
}
