package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.work.WorkManager
import com.example.backend.BackendReplacement
import java.time.Duration
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, launches MainActivity, creates an account through the sign-in screen, prints what each
 * cockpit tab shows, then runs a silent SOS from the Radar tab and changes its contacts. Not part
 * of the test run; `mvn -B test -Dtest=AppStart` runs it.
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

            // Silent SOS on the Radar tab: the countdown, the beacon the backend receives, the texts
            // the shadow SMS manager holds, and the contact list changed from the app.
            val looper = shadowOf(Looper.getMainLooper())
            shadowOf(context as Application).grantPermissions(Manifest.permission.SEND_SMS)
            rule.onNodeWithText("Radar").performClick()
            rule.onNodeWithTag("sos_emergency_button").performScrollTo().performClick()
            printScreen("SOS countdown")
            repeat(5) { looper.idleFor(Duration.ofSeconds(1)) }
            printScreen("SOS triggered")
            val workId = UUID.fromString((EmergencySosManager.sosState.value as EmergencySosState.Active).workManagerId)
            val work = { WorkManager.getInstance(context).getWorkInfoById(workId).get()!! }
            rule.waitUntil(10_000) { looper.idle(); work().state.isFinished }
            println("Beacon received by the backend replacement: ${backend.received("/api/emergency/sos").single()}")
            val sms = shadowOf(context.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
            val texted = work().outputData.getInt("sms_dispatched", 0)
            println("Texts sent to the $texted contacts whose SMS is on; the last one, to ${sms.destinationAddress}:")
            println(sms.parts.joinToString(""))
            rule.onNodeWithTag("sos_manage_contacts_button").performScrollTo().performClick()
            rule.onNodeWithText("Nome").performScrollTo().performTextInput("Irmã Carla")
            rule.onNodeWithText("Telefone").performScrollTo().performTextInput("11933330003")
            rule.onNodeWithText("Adicionar contato").performScrollTo().performClick()
            rule.onAllNodesWithText("Remover")[0].performScrollTo().performClick()
            printScreen("SOS contacts (one added, the first removed)")
            rule.onNodeWithText("Fechar").performClick()
        }
        backend.shutdown()
    }
}
