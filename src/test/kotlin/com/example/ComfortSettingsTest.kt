/*
 * Tests the settings section's features with MainActivity launched by an Android compose rule.
 * Before each test a new BackendReplacement starts, and the sync manager points at it; after the
 * test it shuts down. Sound player, haptics, voice and socket objects are process-wide singletons,
 * so tests that need fresh ones null the static field by reflection. `waitFor` advances the main
 * looper while it polls, so coroutines and posted callbacks run, and it fails with a named message
 * after 10 seconds. Sign-in always goes through "Criar conta", creating a new account for each
 * given e-mail.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import java.io.File
import java.util.Calendar
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The settings section's jobs: theme, offer sound and haptics, spoken alerts, permissions, onboarding, self-update. */
@RunWith(RobolectricTestRunner::class)
class ComfortSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendReplacement

    @Before
    fun setUp() {
        backend = BackendReplacement().start()
        RadarBackendSyncManager.updateServerUrl(app, backend.url)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * The condition is checked first, so there is no delay when it already holds. Each round idles
     * the main looper before sleeping 20 ms. `check` throws IllegalStateException naming `what`
     * once the 10-second deadline has passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Esperou demais: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn(email: String) {
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    /**
     * `set(null, null)` works only on a static field. The tests rely on the next `getInstance`
     * call building a new instance.
     */
    private fun clearSingleton(type: Class<*>, field: String) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    @Test
    fun storedScheduleGivesNightAndAPaddedLabel() {
        // Example: at 22:00 the window runs from 22 to 10, across midnight, and the expected label
        // reads "(22:00 às 10:00)". At 10:00 the end becomes 11, so the window is not empty.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // From now to 10:00 (11:00 at ten o'clock), crossing midnight after ten: a two-digit end hour
        val end = if (hour == 10) 11 else 10
        ThemePreferencesManager.setThemeMode(app, ThemeModePreference.AUTO_SCHEDULE)
        ThemePreferencesManager.setNightStartHour(app, hour)
        ThemePreferencesManager.setNightEndHour(app, end)
        assertTrue(ThemePreferencesManager.resolveEffectiveNightMode(app, false))
        assertEquals(
            "🌙 Cockpit Noturno Ativo: Turno noturno programado ($hour:00 às $end:00).",
            ThemePreferencesManager.getThemeStatusDescription(app, false)
        )
    }

    @Test
    fun themeCardInSettingsSwitchesTheCockpit() {
        // Day mode is stored and the activity is recreated, so the cockpit starts in day mode
        // before the theme card is used.
        ThemePreferencesManager.setNightMode(rule.activity, false)
        rule.activityRule.scenario.recreate()
        signIn("tema@example.com")
        rule.onNodeWithText("Começar").performClick()
        rule.onNodeWithText("⚙️").performClick()
        // "Noturno Fixo" stores MANUAL_DARK, after which the cockpit shows the "☀️ Dia" label.
        rule.onNodeWithText("Noturno Fixo").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("☀️ Dia").assertExists()
        assertEquals(ThemeModePreference.MANUAL_DARK, ThemePreferencesManager.getThemeMode(app))
    }

    @Test
    fun onboardingIsShownOnce() {
        signIn("primeiro@example.com")
        rule.onNodeWithText("Bem-vindo ao Radar Cockpit").assertExists()
        rule.onNodeWithText("Começar").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Bem-vindo ao Radar Cockpit").assertDoesNotExist()
        assertTrue(OnboardingPreferencesManager.hasCompletedOnboarding(app))
        // A second, different account does not see the welcome screen, so the completed flag is
        // read app-wide, not per account.
        rule.onNodeWithText("Sair").performClick()
        signIn("segundo@example.com")
        rule.onNodeWithText("Bem-vindo ao Radar Cockpit").assertDoesNotExist()
    }

    @Test
    fun permissionsCardListsMissingLocationUntilGranted() {
        // Onboarding is marked done first, so the welcome screen does not cover the permissions
        // card.
        OnboardingPreferencesManager.setOnboardingCompleted(app)
        signIn("gps@example.com")
        rule.onNodeWithText("GPS em Tempo Real").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stepping back to STARTED and then to RESUMED runs the activity's resume path again after
        // the grant. The GPS entry then disappears, while the accessibility entry stays.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.onNodeWithText("GPS em Tempo Real").assertDoesNotExist()
        rule.onNodeWithText("Acessibilidade e Tela Dividida").assertExists()
    }

    @Test
    fun arrivingHighValueOfferPlaysItsSoundInTheSavedModeAndVibrates() {
        // Every MediaPlayer now reports a 400 ms duration with no preparation delay, so the offer
        // sound reaches STARTED without waiting.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // Earlier tests' offers leave their player and engine behind in these process-wide singletons
        CustomSoundPlayer.activeMediaPlayer = null
        clearSingleton(HapticFeedbackEngine::class.java, "instance")
        // Exclusive-alarm mode is what the focus request checked below shows: a transient gain
        // with alarm usage.
        CustomSoundPlayer.setAudioOverlayMode(app, AudioOverlayPriorityMode.EXCLUSIVE_ALARM)
        WebSocketKeepAliveEngine.getInstance(app).connect()
        // The link must be connected before the offer is queued, because the offer reaches the app
        // over this socket.
        waitFor("link") { WebSocketKeepAliveEngine.getInstance(app).connectionState.value is SocketConnectionState.Connected }
        // An offer worth 40.0 over 8.0 km gets the VIP sound here, as it does in the
        // distinct-sounds test.
        backend.queueOffer("Churrascaria Gaúcha", value = 40.0, distanceKm = 8.0)
        waitFor("som da oferta") { CustomSoundPlayer.activeMediaPlayer?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } == true }

        val player = shadowOf(CustomSoundPlayer.activeMediaPlayer)
        assertEquals(DataSource.toDataSource(app, android.net.Uri.parse("android.resource://${app.packageName}/${R.raw.radar_vip_alert}")), player.dataSource)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
        assertEquals(AudioAttributes.USAGE_ALARM, focus.audioAttributes.usage)
        // A second alert over the first gives back the first one's focus.
        CustomSoundPlayer.playOfferSound(app, isUrgent = true)
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
        waitFor("vibração") { HapticFeedbackEngine.getInstance(app).lastTriggeredCategory.value == OfferHapticCategory.HIGH_PROFIT }
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // The socket engine is a singleton, so it is disconnected so that it does not stay
        // connected into later tests.
        WebSocketKeepAliveEngine.getInstance(app).disconnect()
    }

    @Test
    fun distinctSoundsOffGivesEveryOfferTheStandardAlert() {
        val vip = RadarOffer(id = "1", appName = "iFood", restaurant = "Churrascaria", value = 40.0, distanceKm = 8.0)
        // `.second` of the resolved pair is the raw resource id. With distinct sounds on, this
        // high-value offer maps to the VIP alert.
        assertEquals(R.raw.radar_vip_alert, CustomSoundPlayer.resolveSoundForOffer(app, vip).second)
        CustomSoundPlayer.setDistinctSoundsEnabled(app, false)
        assertEquals(R.raw.radar_offer_alert, CustomSoundPlayer.resolveSoundForOffer(app, vip).second)
        CustomSoundPlayer.setSelectedSound(app, NotificationSoundType.TACTICAL_HORN)
        // With distinct sounds off, the selected sound applies to every offer, including this VIP
        // one.
        assertEquals(R.raw.radar_tactical_horn, CustomSoundPlayer.resolveSoundForOffer(app, vip).second)
    }

    @Test
    fun textSpokenBeforeTheEngineIsReadyIsSpokenAfter() {
        // A fresh service, so its engine has not reported ready yet
        clearSingleton(DeliveryAudioNotificationService::class.java, "INSTANCE")
        val voice = DeliveryAudioNotificationService.getInstance(app)
        // The most recently created TextToSpeech is the one the fresh service just made.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.announceQueueChange(DeliveryAudioNotificationService.QueueChangeType.ORDER_CANCELLED, "Rappi", "Pizza Hut")
        assertTrue(engine.spokenTextList.isEmpty())
        // Reporting success releases the text queued before the engine was ready, and it is spoken
        // exactly once.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(
            listOf("Alerta na fila: a entrega da Rappi no Pizza Hut foi cancelada. Mantenha os olhos na pista."),
            engine.spokenTextList
        )
        voice.toggleEyesOnRoad(false)
        voice.speak("Não deve ser falado")
        assertFalse(engine.spokenTextList.any { it.contains("Não deve") })
        // Eyes-on-road is switched back on because the voice service is shared with later tests.
        voice.toggleEyesOnRoad(true)
    }

    /**
     * Runs the download on the main dispatcher with fresh state holders, then waits until
     * `downloading` turns false. The second value of the result is null after a successful
     * download. After a failure it is still the given info.
     */
    private fun download(info: AutoUpdateManager.UpdateInfo): Pair<Boolean, AutoUpdateManager.UpdateInfo?> {
        val downloading = mutableStateOf(true)
        val available = mutableStateOf<AutoUpdateManager.UpdateInfo?>(info)
        CoroutineScope(Dispatchers.Main).launch { downloadUpdate(app, info, mutableStateOf(0f), downloading, available) }
        waitFor("download") { !downloading.value }
        return downloading.value to available.value
    }

    @Test
    fun updateDownloadsAndStartsTheInstallerAndAFailedOneIsReported() {
        backend.publishBuild(2, "1.1", "Correções do radar")
        var info: AutoUpdateManager.UpdateInfo? = null
        // `waitFor` idles the main looper, which is what lets this main-dispatcher coroutine run
        // and set `info`.
        CoroutineScope(Dispatchers.Main).launch { info = AutoUpdateManager.checkForUpdate(app) }
        waitFor("verificação") { info != null }
        assertEquals("1.1", info!!.versionName)

        assertNull(download(info!!).second)
        // A successful download starts the installer: an ACTION_VIEW intent with the APK MIME
        // type.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(AutoUpdateManager.APK_MIME_TYPE, install.type)
        val apk = File(app.filesDir, "updates/radar-update.apk")
        assertEquals(info!!.sizeBytes, apk.length())
        // The saved file is as large as the server reported and opens as a zip containing
        // release-notes.txt.
        assertTrue(ZipFile(apk).use { it.getEntry("release-notes.txt") != null })

        // Pointing the URL at build 9, which was never published, makes the download get HTTP 404.
        // The update stays available, and a toast reports the status.
        val missing = info!!.copy(apkUrl = info!!.apkUrl.replace("/apk/2", "/apk/9"))
        assertEquals(missing, download(missing).second)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"))
    }
}
