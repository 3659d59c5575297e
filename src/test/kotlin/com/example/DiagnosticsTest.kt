/*
 * Robolectric tests that drive the diagnostics UI pieces in Compose against a BackendReplacement
 * started fresh before each test, then check both the screen text and the shared singletons the UI
 * feeds: the sync manager, latency monitor, subscription and recovery supervisor. Each test begins
 * with RadarBackendSyncManager pointed at that backend, acts by clicks or direct calls, and polls
 * until a text or a state shows up. waitForText polls Compose nodes, while waitFor polls plain
 * conditions and pumps the main looper between tries. The order-0 rule must register the host
 * activity before the order-1 compose rule launches it.
 */
package com.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import com.example.network.ApiClient
import com.example.network.HostingerLatencyMonitor
import com.example.network.NetworkModule
import com.example.network.RetrofitClient
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The settings' diagnostics panel, its latency card, the Radar tab's status bar and the health audit. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The compose rule's host activity, which the app's manifest does not declare
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // Registers ComponentActivity with the shadow package manager and gives it a MAIN/LAUNCHER
        // filter, so the launch done by the compose rule resolves; as the outer rule, its before
        // runs first.
        override fun before() {
            val host = ComponentName(context, ComponentActivity::class.java)
            shadowOf(context.packageManager).addActivityIfNotPresent(host)
            shadowOf(context.packageManager).addIntentFilterForActivity(
                host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }

    /**
     * Order 1 puts this rule inside hostActivity, so its activity starts only after the
     * registration above.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()
    private lateinit var backend: BackendReplacement

    @Before
    fun start() {
        // A new backend per test keeps one test's recorded requests and answer delays away from
        // the next; stop shuts it down.
        backend = BackendReplacement().start()
        // The sync manager points at this backend before anything is composed.
        RadarBackendSyncManager.updateServerUrl(context, backend.url)
    }

    @After
    fun stop() = backend.shutdown()

    /**
     * Substring match, polled for up to 10 s until at least one node carries the text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The panel in a scrolling column, as the cockpit's settings section shows it. */
    private fun showPanel() = rule.setContent {
        Column(Modifier.verticalScroll(rememberScrollState())) { DiagnosticsPanel() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls with a 10 s deadline: each pass sleeps 20 ms, then idles the main looper so work
     * posted there from background threads runs before the next check; past the deadline, check
     * throws IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condição não atingida" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun newServerAddressReachesTheClientsAndTheTestSaysOnlineThenOffline() {
        // Starting from an unreachable address (port 1) means the later assertions pass only if
        // the address typed into the field was really saved.
        RadarBackendSyncManager.updateServerUrl(context, "http://localhost:1/")
        showPanel()
        rule.onNodeWithText("Endereço do servidor").performTextClearance()
        rule.onNodeWithText("Endereço do servidor").performTextInput(backend.url)
        click("Salvar endereço")
        // Saving must change the base URL of both network clients, not only what the panel shows.
        assertEquals(backend.url, NetworkModule.currentBaseUrl)
        assertEquals(backend.url, ApiClient.currentBaseUrl)
        click("Testar conexão")
        waitForText("Sincronizado com a VPS")
        rule.onNodeWithText("🟢 Servidor online").assertExists()

        // Binding port 0 takes a free ephemeral port, and use closes the socket at once, so the
        // URL below points at a port with nothing listening and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        rule.onNodeWithText("Endereço do servidor").performTextClearance()
        rule.onNodeWithText("Endereço do servidor").performTextInput("http://localhost:$closedPort/")
        click("Salvar endereço")
        click("Testar conexão")
        waitForText("🔴 Servidor offline")
        // The offline result must also land in the shared sync state.
        assertFalse(RadarBackendSyncManager.syncState.value.isServerOnline)
    }

    @Test
    fun slowAnswerRaisesTheFallbackBannerAndAFastOneClearsIt() {
        // Clears earlier samples, so only this test's two calls decide whether the banner shows.
        HostingerLatencyMonitor.resetStats()
        rule.setContent { HostingerLatencyCockpitCard() }
        // 700 ms is above the 500 ms limit named in the banner text, so a single health call is
        // enough to raise the alert.
        backend.answerDelayMs = 700
        runBlocking { RetrofitClient.getApiService().checkHealth() }
        waitForText("ALERTA JARVIS")
        rule.onNodeWithText("GARGALO CRÍTICO (> 500ms)").assertExists()
        rule.onNodeWithText("Liberar Fallback").assertExists()

        // With no delay, the next call falls under the limit: the banner and the fallback button
        // go away, and the monitor's fallback flag is false again.
        backend.answerDelayMs = 0
        runBlocking { RetrofitClient.getApiService().checkHealth() }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("ALERTA JARVIS", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Liberar Fallback").assertDoesNotExist()
        assertFalse(HostingerLatencyMonitor.latencyState.value.isFallbackToLocalEngineActive)
    }

    @Test
    fun decisionTestLandsOnTheServerWithConsistentFigures() {
        showPanel()
        click("Enviar decisão de teste")
        waitForText("Decisão enviada para VPS")
        // single() also checks that exactly one decision reached the server.
        val sent = backend.received("/api/offers/decision").single()
        assertEquals("ACCEPTED", sent.get("action").asString)
        val pay = sent.get("payAmount").asDouble
        val km = sent.get("distanceKm").asDouble
        // The figures must agree: payPerKm within 0.01 of payAmount / distanceKm; for example,
        // 20.0 over 4.0 km must give 5.0.
        assertEquals(sent.get("payPerKm").asDouble, pay / km, 0.01)
        rule.onNodeWithText("Envio de Corrida", substring = true).assertExists()
    }

    @Test
    fun newFcmTokenIsRegisteredWithTheServer() {
        // Builds and creates the messaging service through Robolectric and hands it a new token,
        // as FCM would.
        Robolectric.buildService(RadarFirebaseMessagingService::class.java).create().get().onNewToken("tok-123")
        // The upload is asynchronous, so the request is awaited before its body is read.
        waitFor { backend.received("/api/fcm/token").isNotEmpty() }
        val sent = backend.received("/api/fcm/token").single()
        assertEquals("tok-123", sent.get("token").asString)
        assertTrue(sent.get("driverId").asString.startsWith("driver_"))
        assertTrue(sent.get("deviceId").asString.isNotBlank())
        // The sync state's message shows the upload has finished, not only started.
        waitFor { RadarBackendSyncManager.syncState.value.message == "Token FCM registrado na Hostinger" }
    }

    @Test
    fun simulatedPaymentAddsAnEventAndALogAndLeavesTheRidersTokenAndTier() {
        // Gives the subscription manager a rider token, then clears earlier simulated events so
        // that single() below sees only this click's event.
        SubscriptionManager.initialize(context)
        SubscriptionManager.setAuthToken("token-do-entregador")
        AsaasWebhookSimulatorManager.clearEvents(context)
        showPanel()
        click("Pagamento recebido")
        waitForText("Webhook Asaas processado")
        rule.onNodeWithText("Pagamento Recebido PIX", substring = true).assertExists()
        val event = AsaasWebhookSimulatorManager.events.single()
        assertEquals("PAYMENT_RECEIVED", event.eventType)
        assertEquals(25.0, event.paymentValue, 0.001)
        // The background check that the event starts has run
        waitFor { AsaasFinancialEngine.engineState.value.lastWebhookProcessed != null }
        // The licence check that follows carries the rider's token, not the customer id
        val verify = generateSequence { backend.takeRequest() }.first { it.path == "/api/v1/subscription/verify-token" }
        // Requests are taken in arrival order until the verify-token call; its body must hold the
        // rider's token, and afterwards the stored subscription must still be FREE and inactive.
        assertTrue(verify.body.readUtf8().contains("token-do-entregador"))
        assertEquals(SubscriptionTier.FREE, SubscriptionManager.subscriptionState.value.tier)
        assertFalse(SubscriptionManager.subscriptionState.value.isActive)
    }

    @Test
    fun healthAuditReportsTheSubsystemWhoseCallFailed() {
        // The supervisor is one shared instance, so any audit already running is awaited before
        // the baseline count is read.
        val supervisor = SilentAutoRecoverySupervisor.getInstance(context)
        waitFor { !supervisor.isAuditRunning.value }
        val before = supervisor.healthReport.value!!.subsystemsStatus[SystemSubsystem.GPS_TELEMETRY]!!.recoveredIncidentsCount

        // error throws IllegalStateException inside the block, so runSafe returns the fallback and
        // records an incident against GPS_TELEMETRY.
        val result = supervisor.runSafe(SystemSubsystem.GPS_TELEMETRY, fallback = { "sem GPS" }) { error("fix perdido") }
        assertEquals("sem GPS", result)
        // A fresh audit then folds that incident into the report: the GPS count rises by exactly
        // one, TEXT_TO_SPEECH stays at 0, and six subsystems are listed.
        supervisor.runDeepSystemHealthCheckup()
        waitFor { !supervisor.isAuditRunning.value }

        val report = supervisor.healthReport.value!!
        assertEquals(before + 1, report.subsystemsStatus[SystemSubsystem.GPS_TELEMETRY]!!.recoveredIncidentsCount)
        assertEquals(0, report.subsystemsStatus[SystemSubsystem.TEXT_TO_SPEECH]!!.recoveredIncidentsCount)
        assertEquals(6, report.subsystemsStatus.size)
    }

    @Test
    fun recoveryBannerShowsOnReturnAndGoesWhenTheSignalDropsAgain() {
        // Restoring the signal first means the status bar composes from a connected state,
        // whatever earlier tests left behind.
        OfflineSignalSimulationEngine.simulateSignalRestoration(context)
        rule.setContent { RealtimeLatencyStatusBar() }
        OfflineSignalSimulationEngine.simulateSignalLoss(context)
        waitForText("SEM SINAL (MODO TÚNEL)")
        OfflineSignalSimulationEngine.simulateSignalRestoration(context)
        // Coming back from a loss shows the recovery banner.
        waitForText("MODO DE RECUPERAÇÃO OFFLINE ATIVADO")

        // One second passes on the compose clock while the banner is up; a new loss must then
        // replace it, so the final wait expects no recovery text at all.
        rule.mainClock.advanceTimeBy(1_000)
        OfflineSignalSimulationEngine.simulateSignalLoss(context)
        waitForText("SEM SINAL (MODO TÚNEL)")
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("MODO DE RECUPERAÇÃO", substring = true).fetchSemanticsNodes().isEmpty()
        }
    }
}
