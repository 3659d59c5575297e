/*
 * The offer analysis cards. JarvisAnalysisCard (Radar tab) takes a pasted or received offer
 * notification, lets the rider pick Jarvis's voice style and runs runJarvisNeuralCockpitTrafficRequest
 * on "Analisar": it shows the busy flag, the latency, the verdict with its figures, traffic and
 * counter wait, the spoken alert, the share card of a rejected offer or the referral progress, and
 * the JSON copy. FuelCostCard (Finanças tab) sets the shared FuelManager's model, rain mode and price
 * per litre, which the engines read, and shows the km/l and cost per km it computes.
 */
package com.example

import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Formats money in Brazilian style with two decimals and a comma, so 12.5 becomes "R$ 12,50"; the
 * card uses it for payout, rate per km, hourly rate and net profit.
 */
private fun reais(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

/** One choice of a list: a radio button and its label, the whole row clickable. */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the whole row and the radio button call onSelect, so a tap on the label or on the
    // button picks the same choice.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect)
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, color = LocalCockpitPalette.current.textPrimary, fontSize = 14.sp)
    }
}

@Composable
fun JarvisAnalysisCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val inputText = rememberSaveable { mutableStateOf("") }
    // The saved voice style is restored once, and each choice is saved again.
    val selectedVoiceStyle = remember {
        // initialize runs inside remember, so it runs once when the card enters composition and
        // before activeVoiceStyle is read.
        JarvisNeuralCockpitEngine.initialize(context)
        mutableStateOf(JarvisNeuralCockpitEngine.activeVoiceStyle)
    }
    // Unlike inputText, these holders are plain remember, so the busy flag, latency, response and
    // JSON are lost on rotation while the typed notification text is kept.
    val isCalculatingTraffic = remember { mutableStateOf(false) }
    val executionLatencyMs = remember { mutableLongStateOf(0L) }
    val currentResponse = remember { mutableStateOf<JarvisNeuralCockpitEngine.JarvisResponse?>(null) }
    val jsonOutput = remember { mutableStateOf("") }

    CockpitCard("🤖 Jarvis: análise da oferta") {
        OutlinedTextField(
            value = inputText.value,
            onValueChange = { inputText.value = it },
            label = { Text("Texto da notificação") },
            modifier = Modifier.fillMaxWidth()
        )
        Text("Estilo de voz", color = palette.textSecondary)
        JarvisNeuralCockpitEngine.VoiceAlertStyle.entries.forEach { style ->
            ChoiceRow(style.label, selectedVoiceStyle.value == style) {
                selectedVoiceStyle.value = style
                JarvisNeuralCockpitEngine.setVoiceStyle(style, context)
            }
        }
        // The button is disabled while the busy flag is set, and its label switches to the traffic
        // message.
        Button(
            enabled = !isCalculatingTraffic.value,
            onClick = {
                scope.launch {
                    // The state holders are passed as objects rather than values, so the request
                    // can update them and the card recomposes; the scope belongs to the
                    // composition, so leaving the card cancels a running request.
                    runJarvisNeuralCockpitTrafficRequest(
                        isCalculatingTraffic, inputText, selectedVoiceStyle, executionLatencyMs,
                        currentResponse, jsonOutput, context
                    )
                }
            }
        ) { Text(if (isCalculatingTraffic.value) "Analisando trânsito..." else "Analisar") }

        // Until a first response exists, the card ends here, below the button.
        val response = currentResponse.value ?: return@CockpitCard
        Text("Latência: ${executionLatencyMs.longValue} ms", color = palette.textMuted, fontSize = 12.sp)
        response.errorMessage?.let { Text(it, color = palette.danger) }
        response.rideData?.let { ride ->
            val f = ride.financials
            // Only "ACCEPT" and "BATCH" map to acceptance labels; any other action text, including
            // an unknown one, reads as "RECUSAR".
            val verdict = when (ride.decision.action) {
                "ACCEPT" -> "ACEITAR"
                "BATCH" -> "ACEITAR LOTE"
                else -> "RECUSAR"
            }
            // The colour is danger only for the exact action "REJECT"; every other action is shown
            // in emerald.
            Text(
                "Veredito: $verdict (${ride.decision.score}/100)",
                color = if (ride.decision.action == "REJECT") palette.danger else palette.emerald,
                fontWeight = FontWeight.Bold
            )
            // The distance uses Locale.US and one decimal, so 9.5 km reads "9.5 km" with a dot,
            // while the money values use the pt-BR comma.
            Text(
                "${ride.platform} · ${reais(f.payoutBrl)} · ${String.format(Locale.US, "%.1f", f.totalDistanceKm)} km · " +
                    "${reais(f.ratePerKm)}/km · ${reais(f.estimatedHourlyRateBrl)}/h",
                color = palette.textPrimary
            )
            Text(ride.decision.reason, color = palette.textSecondary)
            // Net profit is not a field of the ride; it is recomputed by converting the ride with
            // RideAnalysisData.fromJarvisRide.
            Text("Lucro líquido estimado: ${reais(RideAnalysisData.fromJarvisRide(ride).netProfitBrl)}", color = palette.textPrimary)
            // The traffic summary and kitchen wait lines appear only when the ride carries a
            // traffic-adjusted score.
            ride.trafficAdjustedScore?.let { score ->
                Text(score.trafficResult.summaryLabel, color = palette.textSecondary, fontSize = 13.sp)
                Text(score.kitchenResult.explanation, color = palette.textSecondary, fontSize = 13.sp)
            }
            Text("🔊 ${ride.voiceAlert.text}", color = palette.amber)
            // The share block appears only when the ride has a group card; the chooser intent gets
            // FLAG_ACTIVITY_NEW_TASK so it can start from this composable's context.
            ride.viralGroupCard?.let { card ->
                Text(card.headline, color = palette.danger, fontWeight = FontWeight.Bold)
                Text(card.shareTextWhatsapp, color = palette.textPrimary, fontSize = 13.sp)
                Button(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, card.shareTextWhatsapp)
                    context.startActivity(Intent.createChooser(send, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text("Compartilhar no grupo") }
            }
        }
        // The referral progress is shown whether or not ride data came back, and turns emerald
        // once the annual VIP is unlocked.
        response.referralData?.let { referral ->
            Text(
                "Indicações: ${referral.progressBar} ${referral.confirmedReferrals}/${referral.targetReferrals}",
                color = if (referral.isAnnualVipUnlocked) palette.emerald else palette.textPrimary,
                fontWeight = FontWeight.Bold
            )
            Text(referral.messageText, color = palette.textSecondary)
        }
        Text("JSON", color = palette.textMuted, fontSize = 12.sp)
        Text(jsonOutput.value, color = palette.textSecondary, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
    }
}

@Composable
fun FuelCostCard(fuelManager: FuelManager = FuelManager.getInstance()) {
    val palette = LocalCockpitPalette.current
    val model by fuelManager.motorcycleModel.collectAsState()
    val mode by fuelManager.weatherMode.collectAsState()
    val price by fuelManager.fuelPricePerLiter.collectAsState()
    // The text field is seeded once from the current price and then follows only the rider's
    // typing, kept across rotation; a price changed elsewhere does not refresh it.
    var priceText by rememberSaveable { mutableStateOf(price.toString()) }

    CockpitCard("⛽ Combustível e custo por km") {
        FuelManager.KNOWN_MODELS.forEach { spec ->
            ChoiceRow(spec.displayName, spec.id == model.id) { fuelManager.setMotorcycleModel(spec) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch is on only in WeatherMode.RAIN and hands its new checked value to
            // setRainMode.
            Switch(checked = mode == WeatherMode.RAIN, onCheckedChange = { fuelManager.setRainMode(it) }, modifier = Modifier.testTag("fuel_rain_switch"))
            Text("  ${WeatherMode.RAIN.label}", color = palette.textPrimary)
        }
        // A comma is read as a decimal point, so "6,19" sets 6.19; text that does not parse, such
        // as an empty field or "abc", stays in the field but leaves the price unchanged.
        OutlinedTextField(
            value = priceText,
            onValueChange = { text ->
                priceText = text
                text.replace(',', '.').toDoubleOrNull()?.let { fuelManager.setFuelPricePerLiter(it) }
            },
            label = { Text("Preço do litro (R$)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        // Recomputed whenever the model, the weather or the price changes.
        val summary = remember(model, mode, price) { fuelManager.getTelemetrySummary() }
        // The telemetry summary is a multi-line string, and each of its lines becomes its own
        // Text.
        summary.lines().forEach { Text(it, color = palette.textPrimary, fontSize = 14.sp) }
    }
}
