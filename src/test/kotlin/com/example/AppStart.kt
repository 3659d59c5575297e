package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, launches MainActivity, creates an account through the sign-in screen, scans a queued offer
 * stack in the Radar tab and accepts it, and prints what each cockpit tab shows. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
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

            // The Radar tab: a stack queued on the server is scanned, listed, announced and accepted.
            rule.onNodeWithText("Radar").performClick()
            backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
            rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodesWithText("ACEITAR").fetchSemanticsNodes().isNotEmpty()
            }
            printScreen("Radar after a scan")
            rule.onNodeWithText("ACEITAR").performScrollTo().performClick()
            rule.waitForIdle()
            printScreen("Radar after accepting")

            StartupTab.entries.forEach { tab ->
                rule.onNodeWithText(tab.label).performClick()
                printScreen("Tab ${tab.label}")
            }
        }
        backend.shutdown()
    }
}
