/*
 * Exercises the background radar under Robolectric. It covers the keep-alive foreground service
 * with its wake lock, WebSocket link, spoken offers and notification actions. It also covers the
 * WebSocket engine's reconnect paths, the location service's speed lock, and the cockpit screen of
 * MainActivity, which mirrors the radar switch and the lock. Before each test, the backend
 * replacement's URL is written straight into the sync preferences, where the engine reads it when
 * it connects. Services run through Robolectric's ServiceController, so every intent that an
 * action or toggle starts has to be delivered with startCommand by the test. The voice is readied
 * by calling the shared manager's onInit.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** The background radar: keep-alive service, WebSocket link, notification actions, speed lock. */
@RunWith(RobolectricTestRunner::class)
class RadarKeepAliveTest {
    /**
     * The empty compose rule launches no activity. openCockpit launches MainActivity through
     * ActivityScenario when a test needs it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendReplacement

    @Before
    fun setUp() {
        backend = BackendReplacement().start()
        // The URL is committed synchronously under the key that the sync settings read, before any
        // connection is attempted.
        app.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * This polls against a 10 s wall-clock deadline, idling the main looper and sleeping 20 ms
     * between checks so that network threads can make progress. On timeout it fails with a message
     * that names what it was waiting for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Esperou demais: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The app's voice, with its engine reporting ready as the device's engine would. */
    private fun readyVoice(): ShadowTextToSpeech {
        val manager = TextToSpeechManager.getInstance(app)
        manager.onInit(TextToSpeech.SUCCESS)
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /**
     * This returns null once the service has cancelled the notification, which the stop check
     * relies on.
     */
    private fun keepAliveNotification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RadarKeepAliveForegroundService.NOTIFICATION_ID)

    private fun tapAction(title: String) {
        // The action's PendingIntent is sent, and then the main looper is idled so the broadcast
        // is delivered before the next assertion.
        keepAliveNotification().actions.first { it.title == title }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The speed is in m/s. The time and elapsed-realtime stamps are set to now, so the fix has a
     * current age.
     */
    private fun fix(speedMs: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -23.5505
        longitude = -46.6333
        accuracy = 5f
        speed = speedMs
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun serviceLinksToServerSpeaksOffersAndAnswersNotificationActions() {
        // Fine location permission is granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val voice = readyVoice()
        // The service is created and then given its start intent with startId 1.
        val controller = Robolectric.buildService(
            RadarKeepAliveForegroundService::class.java,
            Intent(app, RadarKeepAliveForegroundService::class.java).setAction(RadarKeepAliveForegroundService.ACTION_START)
        ).create().startCommand(0, 1)

        waitFor("heartbeat") { backend.telemetry().isNotEmpty() }
        // The first telemetry message the server records is a PING_TELEMETRY heartbeat.
        assertEquals("PING_TELEMETRY", backend.telemetry().values.first().get("type").asString)
        assertTrue(RadarKeepAliveForegroundService.isServiceRunning.value)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        waitFor("notificação conectada") { keepAliveNotification().extras.getString(Notification.EXTRA_TEXT)!!.contains("WebSocket Conectado") }
        // The test expects exactly these four actions, in this order, while the radar is running.
        assertEquals(
            listOf("🚨 SOS Silencioso", "⏸️ Pausar Radar", "🏍️ Cockpit", "⏹️ Encerrar"),
            keepAliveNotification().actions.map { it.title.toString() }
        )

        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        // Worked example: the 18.5 value queued on the server is spoken as "R$ 18.50".
        waitFor("oferta falada") { "Alerta relâmpago via WebSocket: Pizzaria Centro, R$ 18.50" in voice.spokenTextList }

        // Pause and resume from the notification: the receiver flips the radar and asks the service to refresh.
        tapAction("⏸️ Pausar Radar")
        assertFalse(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)
        // The pause receiver asks the service to refresh. The test delivers that started intent by
        // hand with startId 2, after which the title shows the paused state.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(keepAliveNotification().extras.getString(Notification.EXTRA_TITLE)!!.startsWith("⏸️ RADAR PAUSADO"))
        tapAction("▶️ Retomar Radar")
        assertTrue(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)

        tapAction("⏹️ Encerrar")
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(RadarKeepAliveForegroundService.ACTION_STOP, stopIntent.action)
        // Delivering ACTION_STOP stops the service, releases the wake lock, disconnects the socket
        // and removes the notification.
        controller.withIntent(stopIntent).startCommand(0, 4)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(RadarKeepAliveForegroundService.isServiceRunning.value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(SocketConnectionState.Disconnected, WebSocketKeepAliveEngine.getInstance(app).connectionState.value)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RadarKeepAliveForegroundService.NOTIFICATION_ID))
        // Stopped, a toggle flips the radar but starts no service to refresh a notification.
        RadarKeepAliveForegroundService.toggleRadarState(app)
        RadarKeepAliveForegroundService.toggleRadarState(app)
        assertNull(shadowOf(app).nextStartedService)
        controller.destroy()
    }

    @Test
    fun droppedLinkReconnectsWithBackOff() {
        val engine = WebSocketKeepAliveEngine.getInstance(app)
        // The engine is the shared instance, so it is disconnected at the end of the test.
        engine.connect()
        waitFor("primeira conexão") { backend.telemetry().isNotEmpty() }

        backend.shutdown()
        waitFor("reconexão agendada") { engine.connectionState.value is SocketConnectionState.Reconnecting }
        // The first retry after the server goes away is reported as Reconnecting(1, 2).
        assertEquals(SocketConnectionState.Reconnecting(1, 2), engine.connectionState.value)

        // The retry reads the server setting again, so it finds the server at its new address.
        backend = BackendReplacement().start()
        app.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
        waitFor("reconectado") { engine.connectionState.value is SocketConnectionState.Connected }
        // The new server's first request is the WebSocket upgrade on the telemetry path.
        assertEquals("/ws/telemetry", backend.takeRequest()?.path)
        engine.disconnect()
    }

    @Test
    fun forcedAndQuickReconnectsOpenANewLinkThatTheOldCloseLeavesAlone() {
        val engine = WebSocketKeepAliveEngine.getInstance(app)
        engine.connect()
        waitFor("primeira conexão") { engine.connectionState.value is SocketConnectionState.Connected }
        engine.forceReconnect()
        // forceReconnect sets Connecting synchronously, before the new link is open.
        assertEquals(SocketConnectionState.Connecting, engine.connectionState.value)
        waitFor("reconectado") { engine.connectionState.value is SocketConnectionState.Connected }

        // The old socket's close arrives while the new one is still opening.
        engine.disconnect()
        // Delaying the server's answer by 1500 ms keeps the new connection opening while the old
        // socket's close arrives.
        backend.answerDelayMs = 1500
        engine.connect()
        Thread.sleep(700)
        // 700 ms in, the old close has not moved the state off Connecting.
        assertEquals(SocketConnectionState.Connecting, engine.connectionState.value)
        waitFor("nova conexão") { engine.connectionState.value is SocketConnectionState.Connected }
        engine.disconnect()
    }

    @Test
    fun speedAboveTheLimitLocksAndBelowUnlocks() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val voice = readyVoice()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 1)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))

        // 15 m/s × 3.6 = 54 km/h, which turns the lock on.
        locationManager.simulateLocation(fix(speedMs = 15f))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LocationService.isSafetyLockActive.value)
        assertTrue(LocationService.globalLocationState.value.isSafetyLockActive)
        assertEquals(54.0, LocationService.globalLocationState.value.currentSpeedKmh, 0.01)

        // The looper clock is advanced 2 s before the slower fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // 2 m/s is 7.2 km/h, which releases the lock.
        locationManager.simulateLocation(fix(speedMs = 2f))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(LocationService.isSafetyLockActive.value)
        // Only the lock announcements are compared. Exactly one on message and one off message are
        // expected, in that order.
        assertEquals(
            listOf("Trava de segurança ativada a 54 km/h. Mantenha a atenção na pista.", "Trava de segurança liberada."),
            voice.spokenTextList.filter { it.startsWith("Trava") }
        )
        controller.destroy()
    }

    private fun openCockpit(): ActivityScenario<MainActivity> {
        // Each test signs up with a new account, then waits for idle so that the cockpit is shown.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("E-mail").performTextInput("radar@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
        return scenario
    }

    @Test
    fun radarSwitchStaysInStepWithTheNotificationToggle() {
        // use closes the scenario when the block ends, whatever the outcome.
        openCockpit().use {
            rule.onNodeWithText("🟢 Radar ativo").assertExists()
            rule.onNodeWithTag("radar_keepalive_switch").performScrollTo().performClick()
            rule.onNodeWithText("⏸️ Radar pausado").assertExists()
            assertFalse(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)

            // A toggle from the service side flips the switch back on screen. No service is
            // running, so the server shows as disconnected.
            RadarKeepAliveForegroundService.toggleRadarState(app)
            rule.onNodeWithText("🟢 Radar ativo").assertExists()
            rule.onNodeWithText("Servidor: ⚪ Desconectado").assertExists()
        }
    }

    @Test
    fun speedLockCoversTheCockpitAndSwallowsTouches() {
        openCockpit().use {
            // 12.5 m/s is 45 km/h, and 45.0 is passed explicitly as the speed that is shown.
            LocationService.updateLocationFromKeepAlive(fix(speedMs = 12.5f), 45.0, app)
            rule.onNodeWithText("🔒 TRAVA DE SEGURANÇA").assertIsDisplayed()
            rule.onNodeWithText("45,0 km/h").assertIsDisplayed()
            // Under the lock the tap is swallowed, so the cockpit's background-radar card is still
            // present.
            rule.onNodeWithText("Finanças").performClick()
            rule.onNodeWithText("📡 Radar em segundo plano").assertExists()

            LocationService.updateLocationFromKeepAlive(fix(speedMs = 1f), 3.6, app)
            rule.onNodeWithText("🔒 TRAVA DE SEGURANÇA").assertDoesNotExist()
            // Once the lock is released, the same tap leaves the cockpit and the card is no longer
            // there.
            rule.onNodeWithText("Finanças").performClick()
            rule.onNodeWithText("📡 Radar em segundo plano").assertDoesNotExist()
        }
    }
}
