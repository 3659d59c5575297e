package com.example

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/**
 * The start command (README): starts the backend replacement, points the app's server setting at it,
 * launches MainActivity with the services it starts, creates an account and prints the sign-in screen,
 * each cockpit tab and the ⚙️ settings section. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        val adminPin = "246810"
        val backend = BackendReplacement(adminPin = adminPin).start()
        val context: Context = ApplicationProvider.getApplicationContext()
        context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
        println("Backend replacement at ${backend.url}, admin PIN $adminPin")

        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        ActivityScenario.launch(MainActivity::class.java).use {
            // The Android host runs the services the activity started, and the voice engine reports ready.
            // The GPS gives its first fix (5 m/s) once LocationForegroundService listens.
            val services = generateSequence { shadowOf(context).nextStartedService }.map { intent ->
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
                    .create().startCommand(0, 1)
                if (service.get() is LocationForegroundService) {
                    gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = -23.5505; longitude = -46.6333; accuracy = 4f; speed = 5f; time = System.currentTimeMillis()
                    })
                    shadowOf(Looper.getMainLooper()).idle()
                }
                service
            }.toList()
            TextToSpeechManager.getInstance(context).onInit(TextToSpeech.SUCCESS)
            // The keep-alive service's first heartbeat reaches the replacement: the Radar tab shows it connected.
            waitFor { backend.telemetry().isNotEmpty() }

            printScreen("Sign-in")
            rule.onNodeWithText("E-mail").performTextInput("entregador@example.com")
            rule.onNodeWithText("Senha").performTextInput("radar2026")
            rule.onNodeWithText("Criar conta").performClick()
            rule.onNodeWithText("Começar").performClick()

            StartupTab.entries.forEach { tab ->
                rule.onNodeWithText(tab.label).performClick()
                printScreen("Tab ${tab.label}")
            }
            rule.onNodeWithText("⚙️").performClick()
            printScreen("Settings section")
            services.forEach { it.destroy() }
        }
        backend.shutdown()
    }
}
