/*
 * The rider's cockpit: a header with the rider's e-mail, the night toggle, the SOS button and sign
 * out, and a bottom bar over StartupTab. Each tab is a scrolling column of cards; the Finanças tab
 * holds the rider's cloud data (goal profile and recent deliveries) with the goal and filter
 * editor that RiderCloudViewModel saves, then the earnings goals, today's shift, the savings
 * milestones, the dispatch log, its chart, the growth catalogue and the Marketing section. The
 * header's ⚙️ shows the settings section (theme, sounds, voice, haptics, update, the diagnostics
 * panel, admin mode and account deletion) in place of the tab body; five taps on the title open the
 * admin PIN prompt; the Radar tab opens with the network status bar and the permissions card, and
 * the first sign-in shows the onboarding once. While the cockpit is open, the shift's online time
 * counts.
 * The Mesclagens tab also holds the "Em rota" tools (kitchen timers, geofence, stack cancellations,
 * conflicts between apps, signal loss).
 */
package com.example

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

@Composable
fun StartupDeliveryCockpitScreen(
    voiceManager: NeuralVoiceManager,
    onSosClick: () -> Unit,
    isNightMode: Boolean,
    onToggleNightMode: () -> Unit,
    cloudViewModel: RiderCloudViewModel,
    currentUserEmail: String?,
    onSignOut: () -> Unit,
    onThemeModeChanged: (Boolean) -> Unit = {}
) {
    val palette = LocalCockpitPalette.current
    // rememberSaveable keeps the chosen tab through configuration changes; the COCKPIT tab is
    // shown first.
    var selectedTab by rememberSaveable { mutableStateOf(StartupTab.COCKPIT) }
    // The header's gear flips this. Any tab tap at the bottom sets it back to false.
    var showSettings by rememberSaveable { mutableStateOf(false) }

    // The Box lets the three composables after the Scaffold sit on top of the whole screen, the
    // header and the bottom bar included; each one is drawn over the ones before it.
    Box(Modifier.fillMaxSize()) {
    Scaffold(
        containerColor = palette.background,
        topBar = {
            CockpitHeader(currentUserEmail, isNightMode, onToggleNightMode, onSosClick, onSignOut) { showSettings = !showSettings }
        },
        bottomBar = {
            NavigationBar(containerColor = palette.surface) {
                // Adds one bar item for each StartupTab entry, in the order the entries are
                // declared.
                StartupTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab; showSettings = false },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) }
                    )
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The settings take the place of the tab body. selectedTab is left as it is, so
            // closing the settings shows the same tab again.
            if (showSettings) {
                // Ajustes fora das abas: tema, sons, voz, vibração, atualização, diagnóstico, admin e conta
                ComfortSettingsCards(isNightMode, onThemeModeChanged)
                DiagnosticsPanel()
                AdminAccountSettingsCards()
            } else when (selectedTab) {
                StartupTab.COCKPIT -> {
                    RealtimeLatencyStatusBar()
                    // The permissions card's callback only logs how many permissions are still
                    // missing.
                    StartupPermissionsReadinessCard { Log.i("Cockpit", "Permissões do radar: faltam ${it.missingCount}") }
                    EmergencySosSection()
                    JarvisAnalysisCard()
                    RadarKeepAliveCard()
                    VoiceCommandCard(voiceManager)
                    OfferRadarCards(voiceManager, cloudViewModel)
                }
                StartupTab.COMBOS -> {
                    SplitScreenRadarCard()
                    DualSplitWindowSimulatorCard()
                    TacticalMergedRouteMapCard()
                    MergeControlsCard()
                    RankedCombosCard()
                    InRouteOperationsSection()
                }
                StartupTab.FINANCE -> {
                    RiderCloudCard(cloudViewModel)
                    FuelCostCard()
                    SubscriptionPlansCard()
                    EarningsGoalCard()
                    ShiftTotalsCard()
                    SavingsMilestonesCard()
                    MarketingDispatchLogCard()
                    CampaignChartCard()
                    GrowthCatalogueCard()
                    MarketingSection()
                }
            }
        }
    }
    SpeedSafetyLockOverlay()
    CockpitOnboardingDialog()
    ShiftOnlineClock()
    }
}

/**
 * The last parameter comes in as the trailing lambda at the call site, which is how the gear
 * toggles showSettings.
 */
@Composable
private fun CockpitHeader(
    currentUserEmail: String?,
    isNightMode: Boolean,
    onToggleNightMode: () -> Unit,
    onSosClick: () -> Unit,
    onSignOut: () -> Unit,
    onSettingsClick: () -> Unit
) {
    val palette = LocalCockpitPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The weight gives the title column all the width the buttons leave, so the buttons keep
        // their natural size and a long e-mail is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            AdminUnlockTitle("Radar Cockpit")
            // A signed-out or unknown user (null e-mail) is shown as "Entregador".
            Text(
                currentUserEmail ?: "Entregador",
                color = palette.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        TextButton(onClick = onSettingsClick) {
            Text("⚙️", color = palette.textPrimary)
        }
        TextButton(onClick = onToggleNightMode) {
            Text(if (isNightMode) "☀️ Dia" else "🌙 Noite", color = palette.textPrimary)
        }
        Button(
            onClick = onSosClick,
            colors = ButtonDefaults.buttonColors(containerColor = palette.danger)
        ) {
            // The text stays white in both palettes, over the palette's danger colour.
            Text("SOS", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = onSignOut) {
            Text("Sair", color = palette.textSecondary)
        }
    }
}

/** A bordered card in the cockpit's palette, the frame every tab's card uses. */
@Composable
fun CockpitCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val palette = LocalCockpitPalette.current
    // The background and the border share the same 12 dp rounded shape, so the border follows the
    // corners. The padding comes after both, so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.cardSurface, RoundedCornerShape(12.dp))
            .border(palette.borderWidth, palette.border, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        // The content runs in this ColumnScope, so the caller's children stack under the title
        // with 8 dp between them.
        content()
    }
}

/**
 * No grouping flag is used, so 1234.5 becomes "R$ 1234,50", with no thousands separator.
 */
private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

@Composable
private fun RiderCloudCard(cloudViewModel: RiderCloudViewModel) {
    val palette = LocalCockpitPalette.current
    // These three flows are collected only while the lifecycle is at least STARTED.
    val profileState by cloudViewModel.profileState.collectAsStateWithLifecycle()
    val deliveriesState by cloudViewModel.deliveriesState.collectAsStateWithLifecycle()
    val statusMessage by cloudViewModel.syncStatusMessage.collectAsStateWithLifecycle()

    // The fields hold raw text, so partial input such as "12," can be typed. rememberSaveable
    // keeps that text through configuration changes.
    var dailyGoal by rememberSaveable { mutableStateOf("") }
    var minGainPerKm by rememberSaveable { mutableStateOf("") }
    var minOfferValue by rememberSaveable { mutableStateOf("") }
    var inputError by rememberSaveable { mutableStateOf<String?>(null) }

    CockpitCard("☁️ Meta e filtros na nuvem") {
        when (val state = profileState) {
            CloudUiState.Loading -> Text("Carregando perfil...", color = palette.textMuted)
            is CloudUiState.Error -> Text("Erro: ${state.message}", color = palette.danger)
            is CloudUiState.Success -> {
                val profile = state.data
                // The editor starts from the saved profile, or from the defaults before the first save.
                LaunchedEffect(profile) {
                    // A missing profile fills the fields from RiderGoalProfile's default values;
                    // for example, a dailyGoalBrl of 200.0 shows as "200.0".
                    val shown = profile ?: RiderGoalProfile()
                    dailyGoal = shown.dailyGoalBrl.toString()
                    minGainPerKm = shown.minGainPerKm.toString()
                    minOfferValue = shown.minOfferValue.toString()
                }
                if (profile == null) {
                    Text("Nenhuma meta salva ainda.", color = palette.textMuted)
                } else {
                    Text("Meta diária: ${brl(profile.dailyGoalBrl)}", color = palette.textPrimary)
                    Text("Ganho mínimo: ${brl(profile.minGainPerKm)}/km", color = palette.textSecondary)
                    Text("Oferta mínima: ${brl(profile.minOfferValue)}", color = palette.textSecondary)
                }
            }
        }
        // The editor is drawn in every profile state, Error included, so filters can be saved even
        // when the profile failed to load. Each Triple holds a label, the current text and its
        // setter.
        listOf(
            Triple("Meta diária (R$)", dailyGoal) { v: String -> dailyGoal = v },
            Triple("Ganho mínimo por km (R$)", minGainPerKm) { v: String -> minGainPerKm = v },
            Triple("Valor mínimo da oferta (R$)", minOfferValue) { v: String -> minOfferValue = v }
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                label = { Text(label) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Commas become dots, so "12,50" parses as 12.5. If any field is blank or unreadable, the
        // error is shown and nothing is saved. If all three parse, the error is cleared and the
        // filters go to the view model.
        Button(onClick = {
            val goal = dailyGoal.replace(',', '.').toDoubleOrNull()
            val gain = minGainPerKm.replace(',', '.').toDoubleOrNull()
            val offer = minOfferValue.replace(',', '.').toDoubleOrNull()
            inputError = if (goal == null || gain == null || offer == null) "Informe números válidos nos três campos." else null
            if (goal != null && gain != null && offer != null) cloudViewModel.saveFiltersToCloud(goal, gain, offer)
        }) {
            Text("Salvar na nuvem")
        }
        // The input error stays on screen until the next save tap.
        inputError?.let { Text(it, color = palette.danger) }
        // Any status message the view model sets is shown in the emerald colour, whatever it says.
        statusMessage?.let { Text(it, color = palette.emerald) }
    }

    CockpitCard("🧾 Entregas recentes") {
        // The deliveries list has the same Loading, Error and Success states as the profile.
        when (val state = deliveriesState) {
            CloudUiState.Loading -> Text("Carregando entregas...", color = palette.textMuted)
            is CloudUiState.Error -> Text("Erro: ${state.message}", color = palette.danger)
            is CloudUiState.Success ->
                if (state.data.isEmpty()) {
                    Text("Nenhuma entrega registrada.", color = palette.textMuted)
                } else {
                    // The payout uses pt-BR and the distance uses Locale.US, so a merged delivery
                    // reads like "… · R$ 18,50 · 4.0 km · mesclada", with a comma in the money and
                    // a dot in the distance.
                    state.data.forEach { log ->
                        Text(
                            "${log.appSource} · ${log.restaurant} · ${brl(log.payoutBrl)} · " +
                                String.format(Locale.US, "%.1f km", log.distanceKm) + if (log.merged) " · mesclada" else "",
                            color = palette.textPrimary,
                            fontSize = 13.sp
                        )
                    }
                }
        }
    }
}
