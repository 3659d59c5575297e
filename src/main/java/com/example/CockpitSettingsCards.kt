/*
 * The comfort settings shown in the cockpit's settings section (the header's ⚙️): the theme card,
 * the offer sounds (audio mode, distinct sounds, volume boost, chosen sound with a preview of
 * each), the spoken delivery alerts (eyes on road, speech rate, the voice engine's state), the
 * offer haptics (on/off, phone mount, a test) and the self-update check. Each control writes
 * straight to the class that the arriving-offer and queue paths read, so a change here changes
 * what the next alert does. CockpitOnboardingDialog introduces the tabs once, on the first sign-in.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ComfortSettingsCards(isNightMode: Boolean, onThemeModeChanged: (Boolean) -> Unit) {
    AutoNightThemeControlCard(isNightMode = isNightMode, onThemeModeChanged = onThemeModeChanged)
    OfferSoundsCard()
    DeliveryVoiceCard()
    OfferHapticsCard()
    AppUpdateCard()
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val palette = LocalCockpitPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = palette.textPrimary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingChoice(label: String, selected: Boolean, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    val palette = LocalCockpitPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier.weight(1f).selectable(selected = selected, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = selected, onClick = null)
            Text(label, color = palette.textPrimary, fontSize = 14.sp)
        }
        trailing()
    }
}

@Composable
private fun OfferSoundsCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    var mode by remember { mutableStateOf(CustomSoundPlayer.getAudioOverlayMode(context)) }
    var distinct by remember { mutableStateOf(CustomSoundPlayer.isDistinctSoundsEnabled(context)) }
    var boost by remember { mutableStateOf(CustomSoundPlayer.isVolumeBoostEnabled(context)) }
    var sound by remember { mutableStateOf(CustomSoundPlayer.getSelectedSound(context)) }

    CockpitCard("🔔 Sons de oferta") {
        Text("Prioridade do alerta sobre outros áudios", color = palette.textSecondary, fontSize = 13.sp)
        AudioOverlayPriorityMode.entries.forEach { option ->
            SettingChoice(option.title, option == mode, {
                mode = option
                CustomSoundPlayer.setAudioOverlayMode(context, option)
            })
        }
        SettingSwitch("Sons distintos por oferta", distinct) {
            distinct = it
            CustomSoundPlayer.setDistinctSoundsEnabled(context, it)
        }
        SettingSwitch("Reforço de volume", boost) {
            boost = it
            CustomSoundPlayer.setVolumeBoostEnabled(context, it)
        }
        Text("Som escolhido", color = palette.textSecondary, fontSize = 13.sp)
        NotificationSoundType.entries.forEach { type ->
            SettingChoice(type.title, type == sound, {
                sound = type
                CustomSoundPlayer.setSelectedSound(context, type)
            }) {
                TextButton(onClick = { CustomSoundPlayer.previewSound(context, type) }) {
                    Text("▶ Ouvir", color = palette.emerald)
                }
            }
        }
    }
}

@Composable
private fun DeliveryVoiceCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val voice = remember { DeliveryAudioNotificationService.getInstance(context) }
    val ready by voice.isTtsReady.collectAsStateWithLifecycle()
    val speaking by voice.isSpeaking.collectAsStateWithLifecycle()
    val eyesOnRoad by voice.isEyesOnRoadModeEnabled.collectAsStateWithLifecycle()
    val rate by voice.speechRate.collectAsStateWithLifecycle()
    val lastAlert by voice.lastVoiceAlert.collectAsStateWithLifecycle()
    val engine = TtsEngineState(isReady = ready, isSpeaking = speaking, isMuted = !eyesOnRoad, speechRate = rate, lastSpokenText = lastAlert)

    CockpitCard("🗣️ Avisos falados de entrega") {
        val engineText = when {
            engine.isMuted -> "🔇 Silenciado"
            !engine.isReady -> "🟡 Iniciando motor de voz..."
            engine.isSpeaking -> "🔊 Falando"
            else -> "🟢 Pronto"
        }
        Text("Motor de voz: $engineText", color = palette.textPrimary)
        SettingSwitch("Olhos na estrada (avisos de fila e rota)", eyesOnRoad) { voice.toggleEyesOnRoad(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Velocidade da fala: " + String.format(Locale.US, "%.1fx", engine.speechRate),
                color = palette.textSecondary,
                modifier = Modifier.weight(1f)
            )
            OutlinedButton(onClick = { voice.setSpeechRate(engine.speechRate - 0.1f) }) { Text("−") }
            OutlinedButton(onClick = { voice.setSpeechRate(engine.speechRate + 0.1f) }) { Text("+") }
        }
        Text("Último aviso: ${engine.lastSpokenText}", color = palette.textSecondary, fontSize = 13.sp)
        TextButton(onClick = {
            voice.announceQueueChange(DeliveryAudioNotificationService.QueueChangeType.ORDER_ADDED_TO_STACK, "iFood", "Restaurante Teste")
        }) {
            Text("Testar aviso", color = palette.emerald)
        }
    }
}

@Composable
private fun OfferHapticsCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val haptics = remember { HapticFeedbackEngine.getInstance(context) }
    val enabled by haptics.isHapticEnabled.collectAsStateWithLifecycle()
    val mount by haptics.mountingProfile.collectAsStateWithLifecycle()
    val last by haptics.lastTriggeredCategory.collectAsStateWithLifecycle()

    CockpitCard("📳 Vibração de ofertas") {
        SettingSwitch("Vibração por tipo de oferta", enabled) { haptics.setHapticEnabled(it) }
        Text("Onde o celular está preso", color = palette.textSecondary, fontSize = 13.sp)
        PhoneMountingProfile.entries.forEach { profile ->
            SettingChoice(profile.label, profile == mount, { haptics.setMountingProfile(profile) })
        }
        TextButton(onClick = { haptics.vibrateHighProfit() }) {
            Text("Testar vibração", color = palette.emerald)
        }
        Text(
            last?.let { "Última vibração: ${it.label} — ${it.tactileDescription}" } ?: "Nenhuma vibração de oferta ainda.",
            color = palette.textSecondary,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun AppUpdateCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    val availableUpdate = remember { mutableStateOf<AutoUpdateManager.UpdateInfo?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0f) }
    var status by remember { mutableStateOf<String?>(null) }

    CockpitCard("🔄 Atualização do app") {
        Text("Versão instalada: ${AutoUpdateManager.installedVersionCode(context)}", color = palette.textSecondary)
        val update = availableUpdate.value
        if (update == null) {
            Button(onClick = {
                status = "Verificando..."
                scope.launch {
                    availableUpdate.value = AutoUpdateManager.checkForUpdate(context)
                    status = if (availableUpdate.value == null) "O app está atualizado." else null
                }
            }) { Text("Verificar atualização") }
        } else {
            Text("Nova versão ${update.versionName} (${update.versionCode})", color = palette.textPrimary, fontWeight = FontWeight.Bold)
            if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes, color = palette.textSecondary, fontSize = 13.sp)
            if (isDownloading.value) {
                LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
                Text("Baixando: ${(progress.value * 100).toInt()}%", color = palette.textSecondary)
            } else {
                Button(onClick = {
                    isDownloading.value = true
                    progress.value = 0f
                    scope.launch {
                        downloadUpdate(context, update, progress, isDownloading, availableUpdate)
                        if (availableUpdate.value == null) status = "Download concluído: instalador aberto."
                    }
                }) { Text("Baixar e instalar") }
            }
        }
        status?.let { Text(it, color = palette.emerald) }
    }
}

/** Shown over the cockpit until the rider closes it once; OnboardingPreferencesManager keeps that. */
@Composable
fun CockpitOnboardingDialog() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    var show by remember { mutableStateOf(!OnboardingPreferencesManager.hasCompletedOnboarding(context)) }
    if (!show) return
    val close = {
        OnboardingPreferencesManager.setOnboardingCompleted(context)
        show = false
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { Button(onClick = close) { Text("Começar") } },
        title = { Text("Bem-vindo ao Radar Cockpit", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StartupTab.entries.forEach { tab ->
                    val about = when (tab) {
                        StartupTab.COCKPIT -> "ofertas ao vivo, análise e radar em segundo plano."
                        StartupTab.COMBOS -> "corridas de vários apps mescladas numa só rota."
                        StartupTab.FINANCE -> "meta diária, entregas e custos."
                    }
                    Text("${tab.label}: $about", color = palette.textPrimary)
                }
                Text("⚙️ no topo: tema, sons, voz, vibração e atualização.", color = palette.textSecondary)
            }
        },
        containerColor = palette.surface
    )
}
