/*
 * The settings' "Painel Diagnóstico": the server address that every client follows
 * (RadarBackendSyncManager) with its connection test, the latency card, the server tests (ping,
 * a sample offer decision, this device's FCM token), the Asaas webhook simulations with their
 * event list and the latest customer message, the Pix sale alert, the health audit of SilentAutoRecoverySupervisor and the log of
 * every test run here.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Emits its cards one after another with no container of its own, so the caller's layout decides
 * how they stack and scroll.
 */
@Composable
fun DiagnosticsPanel() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    // The online dot, the status message and the last error below all follow this flow, so they
    // change whenever RadarBackendSyncManager publishes a new state.
    val syncState by RadarBackendSyncManager.syncState.collectAsState()
    // The log, the summary and the busy flags are remembered only while the panel is in
    // composition; leaving the panel discards the log and resets every flag.
    val logs = remember { mutableStateListOf<DiagnosticLogEntry>() }
    val testResultSummary = remember { mutableStateOf("") }
    val isRunningVpsPing = remember { mutableStateOf(false) }
    val isRunningDecisionTest = remember { mutableStateOf(false) }
    val isRunningAsaasWebhook = remember { mutableStateOf(false) }
    val isPlayingSound = remember { mutableStateOf(false) }
    // Seeded once from the sync state at first composition; later changes to the saved address do
    // not overwrite what the rider is typing.
    var serverUrl by remember { mutableStateOf(syncState.serverUrl) }
    var connectionResult by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the simulator is initialized once each time the panel enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { AsaasWebhookSimulatorManager.initialize(context) }

    CockpitCard("🛠️ Painel Diagnóstico") {
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            label = { Text("Endereço do servidor") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving goes through RadarBackendSyncManager; the confirmation shows the trimmed
            // text, while the raw field value is what is passed.
            Button(onClick = {
                RadarBackendSyncManager.updateServerUrl(context, serverUrl)
                connectionResult = "Endereço salvo: todos os clientes usam ${serverUrl.trim()}"
            }) { Text("Salvar endereço") }
            // Sets a waiting message first, then runs the test on the IO dispatcher so the network
            // call stays off the main thread.
            OutlinedButton(onClick = {
                connectionResult = "Testando conexão..."
                scope.launch(Dispatchers.IO) {
                    // The callback turns the boolean into a ✅ or ❌ prefix on the message; it
                    // writes Compose state from whatever thread testServerConnection calls it on.
                    testServerConnection { ok, message -> connectionResult = (if (ok) "✅ " else "❌ ") + message }
                }
            }) { Text("Testar conexão") }
        }
        Text(
            if (syncState.isServerOnline) "🟢 Servidor online" else "🔴 Servidor offline",
            color = if (syncState.isServerOnline) palette.emerald else palette.danger,
            fontWeight = FontWeight.Bold
        )
        Text(syncState.message, color = palette.textSecondary, fontSize = 12.sp)
        syncState.lastError?.let { Text(it, color = palette.danger, fontSize = 12.sp) }
        connectionResult?.let { Text(it, color = palette.textPrimary, fontSize = 13.sp) }
    }

    HostingerLatencyCockpitCard()

    CockpitCard("🧪 Testes do servidor") {
        // Each test button disables itself through its own flag, set before launching; the test
        // function is handed the flag so it can clear it when done, and startNs is taken at the
        // click so the logged latency covers the whole run.
        Button(enabled = !isRunningVpsPing.value, onClick = {
            isRunningVpsPing.value = true
            val startNs = System.nanoTime()
            scope.launch(Dispatchers.IO) { checkVpsPing(startNs, context, isRunningVpsPing, logs, testResultSummary) }
        }) { Text("Ping / Health Check") }
        // Same pattern as the ping: its own busy flag, start time taken at the click, and the
        // shared log and summary handed to the test.
        Button(enabled = !isRunningDecisionTest.value, onClick = {
            isRunningDecisionTest.value = true
            val startNs = System.nanoTime()
            scope.launch(Dispatchers.IO) {
                sendOfferDecisionTest(startNs, context, isRunningDecisionTest, logs, testResultSummary)
            }
        }) { Text("Enviar decisão de teste") }
        // The token request is asynchronous; its listener reads the result and starts the server
        // registration on IO only when a token exists.
        Button(onClick = {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                // A failed task and a successful one with a blank token are both reported as
                // unavailable; when there is no exception the text falls back to "sem token".
                if (token.isNullOrBlank()) {
                    testResultSummary.value = "🔔 Token FCM indisponível: ${task.exception?.message ?: "sem token"}"
                } else {
                    scope.launch(Dispatchers.IO) {
                        // On success the summary quotes the sync manager's message as it stands at
                        // that moment, not a value returned by the registration.
                        registerDeviceFcmToken(token, context) { ok ->
                            testResultSummary.value = if (ok) "🔔 Token FCM enviado ao servidor: ${RadarBackendSyncManager.syncState.value.message}"
                            else "🔔 Falha ao enviar o token FCM ao servidor"
                        }
                    }
                }
            }
        }) { Text("Registrar token FCM") }
        // All the server tests write the same summary, so whichever finishes last is the one
        // shown.
        if (testResultSummary.value.isNotEmpty()) {
            Text(testResultSummary.value, color = palette.textPrimary, fontSize = 13.sp)
        }
    }

    CockpitCard("💳 Webhooks Asaas (simulação)") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the payment-received simulation has a busy flag; the overdue one below can be
            // pressed repeatedly.
            Button(enabled = !isRunningAsaasWebhook.value, onClick = {
                isRunningAsaasWebhook.value = true
                simulateAsaasPaymentReceived(context, logs, isRunningAsaasWebhook, testResultSummary)
            }) { Text("Pagamento recebido") }
            OutlinedButton(onClick = { simulateAsaasPaymentOverdue(context, logs, testResultSummary) }) {
                Text("Pagamento vencido")
            }
        }
        // Launched in the composition's scope, and the flag keeps the button disabled until
        // playPixConfirmationAlert clears it.
        OutlinedButton(enabled = !isPlayingSound.value, onClick = {
            isPlayingSound.value = true
            scope.launch { playPixConfirmationAlert(context, isPlayingSound) }
        }) { Text("Tocar alerta de Pix") }
        // Shows the first five events in the order the manager keeps them, each amount formatted
        // in pt-BR currency.
        AsaasWebhookSimulatorManager.events.take(5).forEach { event ->
            Text(
                "${event.timestampFormatted} · ${event.eventType} · ${event.customerName} · " +
                    String.format(Locale("pt", "BR"), "R$ %.2f", event.paymentValue) + " · ${event.activationKey}",
                color = palette.textSecondary, fontSize = 12.sp
            )
        }
        // The customer message is built for the first event only, and nothing is shown while the
        // list is empty.
        AsaasWebhookSimulatorManager.events.firstOrNull()?.let { latest ->
            Text("Mensagem ao cliente:", color = palette.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(AsaasWebhookSimulatorManager.buildWhatsAppMessage(latest), color = palette.textMuted, fontSize = 11.sp)
        }
    }

    HealthAuditCard()

    // addLog inserts at index 0 and trims to 30, so this lists at most 30 runs, newest first, each
    // followed by its details line.
    CockpitCard("📜 Log de diagnóstico") {
        if (logs.isEmpty()) Text("Nenhum teste executado ainda.", color = palette.textMuted)
        logs.forEach { log ->
            Text(
                "${log.timeFormatted} ${if (log.isSuccess) "✅" else "❌"} ${log.service} · ${log.action} · " +
                    "${log.endpoint} · ${log.status} · ${log.latencyMs} ms",
                color = if (log.isSuccess) palette.textPrimary else palette.danger, fontSize = 12.sp
            )
            Text(log.details, color = palette.textMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun HealthAuditCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    // The supervisor is fetched once per composition of the card; its report and running flag are
    // then collected as state.
    val supervisor = remember { SilentAutoRecoverySupervisor.getInstance(context) }
    val report by supervisor.healthReport.collectAsState()
    val isRunning by supervisor.isAuditRunning.collectAsState()

    CockpitCard("🩺 Auditoria de saúde") {
        // Disabled while an audit is running, so a second checkup cannot be started on top of the
        // first.
        Button(enabled = !isRunning, onClick = { supervisor.runDeepSystemHealthCheckup() }) {
            Text(if (isRunning) "Auditando..." else "Executar checape")
        }
        // Nothing below the button is drawn until the supervisor has published a report.
        report?.let { r ->
            Text(
                "Saúde ${r.overallHealthScorePercent}% · ${r.totalAutoRecoveredIncidents} incidente(s) auto-curado(s) · " +
                    if (r.isReadyForLongShift) "pronto para turno longo" else "não recomendado para turno longo",
                color = if (r.isReadyForLongShift) palette.emerald else palette.danger,
                fontWeight = FontWeight.Bold
            )
            Text(r.auditSummary, color = palette.textSecondary, fontSize = 12.sp)
            // Walking the enum entries keeps the rows in a fixed order whatever order the map
            // holds; a subsystem with no entry in the report is skipped.
            SystemSubsystem.entries.forEach { subsystem ->
                r.subsystemsStatus[subsystem]?.let { status ->
                    Text(
                        "${if (status.isHealthy) "✅" else "❌"} ${subsystem.name} · ${status.recoveredIncidentsCount} incidente(s)",
                        color = if (status.isHealthy) palette.textPrimary else palette.danger, fontSize = 13.sp
                    )
                    Text(status.lastIncidentDetail, color = palette.textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
