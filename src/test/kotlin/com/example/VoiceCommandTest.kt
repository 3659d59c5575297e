package com.example

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** Voice commands: heard through the speech recognizer, carried out by the Radar tab's own actions. */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var backend: BackendReplacement

    @Before
    fun signIn() {
        ShadowSpeechRecognizer.reset()
        backend = BackendReplacement().start()
        RadarBackendSyncManager.updateServerUrl(rule.activity, backend.url)
        OnboardingPreferencesManager.setOnboardingCompleted(rule.activity)
        rule.onNodeWithText("E-mail").performTextInput("voz@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    @After
    fun stop() = backend.shutdown()

    private fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun scan(offers: Int) {
        rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "$offers novas entregas sincronizadas dos apps!" }
    }

    private fun listen() {
        shadowOf(rule.activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithTag("voice_listen_switch").performScrollTo().performClick()
        rule.onNodeWithText("🟢 Ouvindo", substring = true).assertExists()
    }

    /** The recognizer hears the phrase. */
    private fun say(phrase: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
        rule.runOnUiThread { Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results) }
        rule.waitForIdle()
    }

    private fun decisions() = backend.received("/api/offers/decision")

    @Test
    fun aceitarAcceptsTheTopOfferIntoTheShiftAndTheServer() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        scan(1)
        listen()
        say("Aceitar")
        rule.onNodeWithText("Último comando: Aceitar").assertExists()
        rule.onNodeWithText("R$ 18,50 · 1 corrida(s) · 3,2 km", substring = true).assertExists()
        waitFor { decisions().isNotEmpty() }
        val decision = decisions().single()
        assertEquals("ACCEPTED", decision.get("action").asString)
        assertEquals("Comando de Voz", decision.get("sourceScreen").asString)
    }

    @Test
    fun aPlatformCommandOnlyActsOnThatPlatformsOffer() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        backend.queueOffer("Sushi Yama", value = 20.0, distanceKm = 3.0, appName = "Rappi")
        scan(2)
        listen()
        // The Rappi offer is on top; "recusar iFood" refuses the iFood one below it.
        say("recusar iFood")
        waitFor { decisions().isNotEmpty() }
        assertEquals("Pizzaria Centro", decisions().single().get("description").asString)
        assertFalse(exists("iFood · Pizzaria Centro"))
        assertTrue(exists("Rappi · Sushi Yama"))

        say("aceitar Uber")
        rule.onNodeWithText("Nenhuma oferta na lista para este comando.", substring = true).assertExists()
        assertTrue(exists("Rappi · Sushi Yama"))
        assertEquals(0, StartupShiftStorage.loadTodayShift(rule.activity).tripsCount)
        assertEquals(1, decisions().size)
    }

    @Test
    fun radarDesligarPausesTheRadarAndRadarLigarResumesIt() {
        listen()
        say("radar desligar")
        assertFalse(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)
        rule.onNodeWithText("⏸️ Radar pausado").assertExists()
        say("ligar o radar")
        assertTrue(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)
        rule.onNodeWithText("🟢 Radar ativo").assertExists()
    }

    @Test
    fun anUnknownPhraseChangesNothingAndIsAnsweredThenListeningGoesOn() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        scan(1)
        listen()
        say("pedir uma pizza grande")
        rule.onNodeWithText("Comando não reconhecido: \"pedir uma pizza grande\"").assertExists()
        rule.onNodeWithText("🗣️ Não entendi \"pedir uma pizza grande\"", substring = true).assertExists()
        rule.onNodeWithText("Último comando: —").assertExists()
        assertTrue(exists("iFood · Pizzaria Centro"))
        assertTrue(RadarKeepAliveForegroundService.isRadarMonitoringActive.value)
        assertTrue(decisions().isEmpty())
        // The recognizer is started again for the next phrase.
        rule.onNodeWithText("🟢 Ouvindo", substring = true).assertExists()
    }

    @Test
    fun aDeniedMicrophoneIsReportedAndNothingListens() {
        rule.onNodeWithTag("voice_listen_switch").performScrollTo().performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        rule.onNodeWithText("Permissão do microfone negada: comandos de voz desligados.").assertExists()
        rule.onNodeWithText("⏸️ Microfone desligado").assertExists()
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun phraseTableKeepsOffBeforeOnPlatformsAndPresets() {
        assertEquals(VoiceActionCommand.RADAR_OFF, parseVoiceCommand("Radar desligar"))
        assertEquals(VoiceActionCommand.FOCUS_OFF, parseVoiceCommand("desativar modo foco"))
        assertEquals(VoiceActionCommand.ACCEPT_IFOOD, parseVoiceCommand("aceitar i food"))
        assertEquals(VoiceActionCommand.DECLINE_99, parseVoiceCommand("recusar noventa e nove"))
        assertEquals(VoiceActionCommand.FILTER_MIN_20, parseVoiceCommand("filtro mínimo vinte"))
        assertEquals(VoiceActionCommand.SEARCH_MERGED, parseVoiceCommand("buscar corridas mescladas"))
        assertNull(parseVoiceCommand("radar"))
    }
}
