package com.example

import android.content.Context
import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, launches MainActivity, creates an account through the sign-in screen and prints what each
 * cockpit tab shows. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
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

            // The plans screen from the Finanças tab: each action runs to its refusal or pending state.
            rule.onNodeWithText("Ver planos").performScrollTo().performClick()
            fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
            fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
            fun waitFor(text: String) = rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            click("Começar teste grátis")
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                ShadowToast.getTextOfLatestToast() != null
            }
            println("Teste grátis -> ${ShadowToast.getTextOfLatestToast()}")
            click("Ativar chave")
            type("Chave de licença", "RADAR-2026-PRO")
            click("Ativar chave")
            waitFor("recusada")
            click("Verificar licença")
            waitFor("O servidor não confirmou")
            click("Checkout Asaas · Plano Pro Mensal")
            click("Gerar Pix recorrente")
            type("Nome do pagador", "Ana Souza")
            type("CPF", "123.456.789-01")
            type("Telefone (WhatsApp)", "(11) 98765-4321")
            click("Gerar Pix recorrente")
            waitFor("Verificar pagamento")
            click("Verificar pagamento")
            waitFor("PENDING:")
            click("Criar assinatura semanal")
            waitFor("Status: PENDING")
            click("Assinar · Mensal")
            waitFor("ainda não publicado")
            click("Restaurar compras")
            waitFor("Nenhuma assinatura ativa")
            printScreen("Planos depois de cada ação (plano atual: ${SubscriptionManager.subscriptionState.value.tier.title})")
        }
        backend.shutdown()
    }
}
