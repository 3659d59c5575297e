package com.example

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, launches MainActivity, creates an account through the sign-in screen and prints what each
 * cockpit tab shows. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun printScreen(title: String, only: Regex? = null) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config[SemanticsProperties.Text].map { it.text } +
                    (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList())
            }
        println("===== $title =====")
        texts.filter { only == null || only.containsMatchIn(it) }.forEach { println("  $it") }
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

            // [ANALYSIS] Jarvis turns a typed notification into a verdict, shown and spoken.
            rule.onNodeWithText("Radar").performClick()
            rule.onNodeWithText("Texto da notificação").performTextInput("iFood: nova entrega R$ 25,00 - 6,0 km")
            rule.onNodeWithText("Analisar").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Veredito", substring = true).fetchSemanticsNodes().isNotEmpty() }
            printScreen("Jarvis card", Regex("^(Latência|Veredito|iFood ·|⛔|💎|⚡|Lucro|🟢|🟡|🟠|🔴|Tempo de balcão|🔊)"))
            // Robolectric's voice engine never reports ready by itself: report it, as a device would.
            val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            voice.onInitListener.onInit(TextToSpeech.SUCCESS)
            println("Jarvis spoke: ${voice.spokenTextList}")

            // [ANALYSIS] The fuel card: rain mode and the price change the cost figures.
            rule.onNodeWithText("Finanças").performClick()
            val fuel = Regex("Modelo|Condição|Consumo|Custo|Impacto")
            printScreen("Fuel card", fuel)
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.onNodeWithText("Preço do litro (R$)").performScrollTo().performTextClearance()
            rule.onNodeWithText("Preço do litro (R$)").performTextInput("6,49")
            printScreen("Fuel card, rain mode at R$ 6,49", fuel)

            // [COMBOS] Two apps side by side, read through the accessibility service, feed the order pool.
            LocationService.updateLocationFromKeepAlive(Location("gps").apply { latitude = -23.5615; longitude = -46.6558 }, 0.0, context)
            val a11y = Robolectric.buildService(JarvisAccessibilityService::class.java).create().get()
            JarvisAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").invoke(a11y) // as the system does
            fun window(pkg: String, top: Int, vararg texts: String) = AccessibilityWindowInfo.obtain().also { w ->
                val root = AccessibilityNodeInfo().apply { packageName = pkg }
                texts.forEach { t -> shadowOf(root).addChild(AccessibilityNodeInfo().apply { text = t }) }
                shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
                shadowOf(w).setRoot(root)
                shadowOf(w).setBoundsInScreen(Rect(0, top, 1080, top + 380))
            }
            shadowOf(a11y).setWindows(listOf(
                window("com.ifood.entregador", 0, "Burger King Paulista", "R$ 22,50", "3,4 km", "Rua Augusta, 2077"),
                window("com.didiglobal.driver", 420, "Drogaria São Paulo", "R$ 18,00", "2,9 km", "Av. Rebouças, 1800")
            ))
            a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
            rule.onNodeWithText("Mesclagens").performClick()
            val combos = Regex("^(Topo|Base|Tela dividida|\\d+ ofertas no pool|\\d\\. |Receita|Nenhum combo|SIMULADOR|HUD CENTRAL|Política)")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Receita", substring = true).fetchSemanticsNodes().isNotEmpty() }
            printScreen("Mesclagens: split screen, simulator, map and ranked combos", combos)
            rule.onNodeWithTag("switch_hold_mode").performScrollTo().performClick()
            rule.onNodeWithText("Mesma Categoria").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Nenhum combo aprovado ainda.").fetchSemanticsNodes().isNotEmpty() }
            printScreen("Mesclagens, policy Mesma Categoria (hold off)", combos)
            rule.onNodeWithText("Turbo Livre (Misto)").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Receita", substring = true).fetchSemanticsNodes().isNotEmpty() }
            printScreen("Mesclagens, policy Turbo Livre (Misto)", combos)

            StartupTab.entries.forEach { tab ->
                rule.onNodeWithText(tab.label).performClick()
                printScreen("Tab ${tab.label}")
            }
        }
        backend.shutdown()
    }
}
