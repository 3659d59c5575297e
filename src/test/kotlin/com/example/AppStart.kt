package com.example

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, launches MainActivity, creates an account through the sign-in screen and prints what each
 * cockpit tab shows, then runs the settings' diagnostics panel against the replacement (also with
 * a slow answer) and prints what the panel and the Radar tab's status bar show. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun printScreen(title: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config[SemanticsProperties.Text].map { it.text } +
                    (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList())
            }
        println("===== $title =====")
        texts.forEach { println("  $it") }
    }

    @Test
    fun start() {
        val backend = BackendReplacement().start()
        val context: Context = ApplicationProvider.getApplicationContext()
        context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
        println("Backend replacement at ${backend.url}")

        ActivityScenario.launch(MainActivity::class.java).use {
            printScreen("Sign-in")
            rule.onNodeWithText("E-mail").performTextInput("entregador@example.com")
            rule.onNodeWithText("Senha").performTextInput("radar2026")
            rule.onNodeWithText("Criar conta").performClick()

            rule.onNodeWithText("Finanças").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Nenhuma meta salva ainda.").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Meta diária (R$)").performTextClearance()
            rule.onNodeWithText("Meta diária (R$)").performTextInput("280")
            rule.onNodeWithText("Salvar na nuvem").performScrollTo().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Filtros sincronizados na nuvem").fetchSemanticsNodes().isNotEmpty() }

            StartupTab.entries.forEach { tab ->
                rule.onNodeWithText(tab.label).performClick()
                printScreen("Tab ${tab.label}")
            }

            // Settings (⚙️): the diagnostics panel against the replacement
            rule.onNodeWithText("⚙️").performClick()
            fun runAndWait(button: String, shows: String) {
                rule.onNodeWithText(button).performScrollTo().performClick()
                rule.waitUntil(10_000) { rule.onAllNodesWithText(shows, substring = true).fetchSemanticsNodes().isNotEmpty() }
            }
            runAndWait("Testar conexão", "Sincronizado com a VPS")
            runAndWait("Ping / Health Check", "Ping VPS concluído")
            runAndWait("Enviar decisão de teste", "Decisão enviada")
            runAndWait("Registrar token FCM", "Token FCM")
            // Without Google's servers the panel gets no token; a new token reaches the app as
            // FCM hands it on a device, and goes to the server
            Robolectric.buildService(RadarFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-de-exemplo")
            rule.waitUntil(10_000) { backend.received("/api/fcm/token").isNotEmpty() }
            runAndWait("Pagamento recebido", "Webhook Asaas processado")
            runAndWait("Pagamento vencido", "Acesso PRO bloqueado")
            runAndWait("Executar checape", "Checape Geral Concluído")
            printScreen("Ajustes: painel diagnóstico")
            println("Server received: decisions=${backend.received("/api/offers/decision")}, fcm=${backend.received("/api/fcm/token")}")

            backend.answerDelayMs = 700
            runAndWait("Ping / Health Check", "ALERTA JARVIS")
            printScreen("Ajustes: servidor lento (700 ms)")
            backend.answerDelayMs = 0
            rule.onNodeWithText("Ping / Health Check").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("ALERTA JARVIS", substring = true).fetchSemanticsNodes().isEmpty() }
            printScreen("Ajustes: servidor rápido de novo")
            rule.onNodeWithText(StartupTab.COCKPIT.label).performClick()
            printScreen("Tab ${StartupTab.COCKPIT.label} (barra de status)")
        }
        backend.shutdown()
    }
}
