package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.location.LocationManager
import android.os.BatteryManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.WindowManager
import android.widget.TextView
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.backend.BackendReplacement
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): starts the backend replacement, points the app's server setting at
 * it, grants location and launches MainActivity, runs the services it starts (the keep-alive
 * service's heartbeats reach the backend, a pushed offer is spoken, its notification is printed),
 * creates an account through the sign-in screen, prints what each cockpit tab shows, then runs the
 * settings' diagnostics panel against the replacement (also with a slow answer) and a silent
 * SOS from the Radar tab with its contacts changed, voice commands heard by the speech recognizer, a queued offer stack scanned and accepted, and what the
 * settings section's cards change (theme, offer sound and vibration, delivery voice, update), the
 * admin mode opened by five taps on the title with the replacement's PIN, the Mesclagens tab's "Em rota"
 * tools (kitchen timers, geofence, a stacked order cancelled, app conflicts, signal loss), a
 * high-demand zone crossed,, the Finanças tab's cards after the accepted trip (a funnel stage sent, the CSV
 * shared, a chart point, a checkout), the account deleted from the settings section, and before that, after the admin unlock,
 * what each Marketing card's actions change. Not part of the test run; `mvn -B test -Dtest=AppStart` runs it.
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
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)

        ActivityScenario.launch(MainActivity::class.java).use {
            // The Android host runs the services the activity started, and the voice engine reports ready.
            // The GPS gives its first fix (5 m/s) once LocationForegroundService listens.
            val services = generateSequence { shadowOf(context as Application).nextStartedService }.map { intent ->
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
            val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            TextToSpeechManager.getInstance(context).onInit(TextToSpeech.SUCCESS)
            waitFor { backend.telemetry().isNotEmpty() }
            println("Heartbeats at the backend: ${backend.telemetry().values}")
            backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
            waitFor { voice.spokenTextList.any { it.contains("Pizzaria Centro") } }
            println("Spoken: ${voice.spokenTextList}")
            val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
                .getNotification(RadarKeepAliveForegroundService.NOTIFICATION_ID)
            println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} | " +
                "${notification.extras.getString(Notification.EXTRA_TEXT)} | actions ${notification.actions.map { it.title }}")

            printScreen("Sign-in")
            rule.onNodeWithText("E-mail").performTextInput("entregador@example.com")
            rule.onNodeWithText("Senha").performTextInput("radar2026")
            rule.onNodeWithText("Criar conta").performClick()

            // [SETTINGS] The first sign-in shows the introduction to the tabs once.
            printScreen("Onboarding", Regex("^(Bem-vindo|Radar:|Mesclagens:|Finanças:|⚙️ no topo)"))
            rule.onNodeWithText("Começar").performClick()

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
            println("Jarvis spoke: ${voice.spokenTextList}")

            // [ANALYSIS] The fuel card: rain mode and the price change the cost figures.
            rule.onNodeWithText("Finanças").performClick()
            val fuel = Regex("Modelo|Condição|Consumo|Custo|Impacto")
            printScreen("Fuel card", fuel)
            rule.onNodeWithTag("fuel_rain_switch").performScrollTo().performClick()
            rule.onNodeWithText("Preço do litro (R$)").performScrollTo().performTextClearance()
            rule.onNodeWithText("Preço do litro (R$)").performTextInput("6,49")
            printScreen("Fuel card, rain mode at R$ 6,49", fuel)

            // [SETTINGS] The permissions card tops the Radar tab; the ⚙️ section holds the comfort cards.
            rule.onNodeWithText("Radar").performClick()
            printScreen("Permissions card", Regex("^(Ative|GPS|Notificações|Leitura|Acessibilidade|Sobrepor)"))
            rule.onNodeWithText("⚙️").performClick()
            printScreen("Settings section")
            listOf("Modo Sol Fixo", "Noturno Fixo").forEach { mode ->
                rule.onNodeWithText(mode).performScrollTo().performClick()
                printScreen("Theme set to $mode: header", Regex("^(☀️ Dia|🌙 Noite)$"))
            }
            rule.onNodeWithText("Exclusivo (pausa a música)").performScrollTo().performClick()
            rule.onNodeWithText("Suporte com Amortecedor de Vibração").performScrollTo().performClick()
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
            backend.queueOffer("Churrascaria Gaúcha", value = 40.0, distanceKm = 8.0)
            waitFor { CustomSoundPlayer.activeMediaPlayer?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } == true }
            val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest
            val vip = DataSource.toDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.radar_vip_alert}"))
            println("Offer sound is the VIP fanfare: ${shadowOf(CustomSoundPlayer.activeMediaPlayer).dataSource == vip}, " +
                "focus gain ${focus.focusGain} (transient = ${AudioManager.AUDIOFOCUS_GAIN_TRANSIENT}), usage ${focus.audioAttributes.usage} (alarm = ${AudioAttributes.USAGE_ALARM})")
            waitFor { HapticFeedbackEngine.getInstance(context).lastTriggeredCategory.value != null }
            printScreen("After the offer", Regex("^(Última vibração|Motor de voz)"))
            println("Vibration pattern: ${shadowOf(context.getSystemService(Vibrator::class.java)).pattern.toList()}")
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            rule.onNodeWithText("+").performScrollTo().performClick()
            rule.onNodeWithText("Testar aviso").performScrollTo().performClick()
            printScreen("Voice card", Regex("^(Motor de voz|Velocidade da fala|Último aviso)"))
            println("Spoken by the delivery voice: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList}")
            rule.onNodeWithText("Olhos na estrada (avisos de fila e rota)").performScrollTo().performClick()
            rule.onNodeWithText("Testar aviso").performScrollTo().performClick()
            printScreen("Voice card, eyes on road off", Regex("^Motor de voz"))
            println("Spoken by the delivery voice: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList}")
            backend.publishBuild(2, "1.1", "Correções do radar")
            rule.onNodeWithText("Verificar atualização").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Nova versão 1.1 (2)").fetchSemanticsNodes().isNotEmpty() }
            printScreen("Update card", Regex("^(Versão instalada|Nova versão|Correções)"))
            rule.onNodeWithText("Baixar e instalar").performScrollTo().performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Download concluído: instalador aberto.").fetchSemanticsNodes().isNotEmpty() }
            val install = shadowOf(context as Application).nextStartedActivity
            println("Installer: ${install.action} ${install.type} ${install.data}")

            // The Radar tab: a stack queued on the server is scanned, listed, announced and accepted.
            rule.onNodeWithText("Radar").performClick()
            backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
            rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodesWithText("ACEITAR").fetchSemanticsNodes().isNotEmpty()
            }
            printScreen("Radar after a scan")
            rule.onAllNodesWithText("ACEITAR")[0].performScrollTo().performClick()
            rule.waitForIdle()
            printScreen("Radar after accepting")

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
            val combos = Regex("^(Topo|Base|Tela dividida|🔥|⚠️ Mesclagem|Coleta única|R\\$ |\\d+ ofertas no pool|\\d\\. |Receita|Nenhum combo|SIMULADOR|HUD CENTRAL|Política)")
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

            // [FINANCE] A funnel stage sent by hand joins the dispatch log, which is exported as CSV and
            // offered for sharing; a chart point tapped on the page; a campaign's checkout opened.
            rule.onNodeWithText("Finanças").performClick()
            rule.onNodeWithTag("dispatch_STAGE_WELCOME_PILOT").performScrollTo().performClick()
            rule.onNodeWithText("📤 Exportar CSV").performScrollTo().performClick()
            val chooser = shadowOf(context as Application).nextStartedActivity
            @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION") val csvUri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            println("CSV share: ${chooser.action} -> ${share.action} ${share.type} $csvUri")
            println(File(context.filesDir, csvUri.path!!).readLines().take(14).joinToString("\n"))
            printScreen("Finanças: disparos", Regex("registros exportados|^\\d\\d/\\d\\d/"))
            rule.onNodeWithText("📈 Lucro por km dos disparos").performScrollTo()
            fun webViewIn(v: View): WebView? =
                v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }
            var chart: WebView? = null
            it.onActivity { activity -> chart = webViewIn(activity.window.decorView) }
            val points = org.json.JSONArray(Regex("var points = (.*);").find(shadowOf(chart).lastLoadDataWithBaseURL.data)!!.groupValues[1])
            println("Chart page points: $points")
            // Under Robolectric the page's script does not run: the bridge is called as a tap on the newest point calls it.
            val newest = points.getJSONObject(points.length() - 1)
            (shadowOf(chart).getJavascriptInterface("MarketingBridge") as MarketingDashboardBridge).onChartPointClick(
                newest.getString("label"), newest.getDouble("profit"), newest.getDouble("km"), newest.getDouble("rate")
            )
            printScreen("Finanças: ponto do gráfico", Regex("lucro R\\$"))
            rule.onNodeWithTag("checkout_meta_gasolina_30").performScrollTo().performClick()
            println("Checkout opened: ${shadowOf(context as Application).nextStartedActivity.data}")

            // [OPERATIONS] The Mesclagens tab's "Em rota" tools, then a high-demand zone crossed on the Radar tab.
            fun opsTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
            fun opsWait(text: String) = rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
            val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
            rule.onNodeWithText("Mesclagens").performClick()
            opsTap("Cenário pizzaria")
            opsWait("Pizza Hut Consolação · 07:5")
            val kitchen = Regex("^((Rappi|Zé Delivery|iFood|99 Food) · .* · \\d\\d:\\d\\d|1º|Retirada|⚠️|✅ Ordem)")
            printScreen("Em rota: kitchen timers (pizzaria scenario, ticking)", kitchen)
            rule.onNodeWithTag("kitchen_pickup_ord_ze_bebidas").performScrollTo().performClick()
            printScreen("Em rota: drinks marked picked up", kitchen)
            val geofence = Regex("(km/h · raio|^Velocidade|^Moto|^Alta|perímetro)")
            printScreen("Em rota: geofence at the GPS fix's speed", geofence)
            opsTap("Via Expressa / Rodovia")
            printScreen("Em rota: geofence, highway density", geofence)

            ShadowSettings.setCanDrawOverlays(true)
            val appVoice = shadowOf(field(TextToSpeechManager.getInstance(context), "tts") as TextToSpeech)
            opsTap("✖ Rappi cancelou Pizza Hut Consolação")
            opsWait("ROTA RESTANTE LUCRATIVA")
            printScreen("Em rota: a stacked order cancelled", Regex("^(iFood · |✖|Ganhos em rota|ROTA|ALERTA|CANCELAMENTO|O cancelamento|PREJUÍZO)"))
            val bubble = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>().single()
            println("Overlay: ${bubble.text}")
            println("Spoken: ${appVoice.spokenTextList.last()}")
            println("Vibration pattern: ${vibrator.pattern.toList()}")
            waitFor { backend.received("/api/offers/decision").any { it.get("action").asString == "CANCELLED_PARTIAL" } }
            println("Server received: ${backend.received("/api/offers/decision").last()}")
            bubble.performClick()
            rule.waitForIdle()
            println("Alert after tapping the overlay: ${StackedOrderCancellationManager.activeCancellationAlert.value}")

            val conflicts = Regex("^(Oferta da|Cancelamento detectado|GPS recalculado|Rota atual|Conflitos resolvidos|.* cancelou .*Seguir)")
            opsTap("Oferta perdida")
            printScreen("Em rota: offer lost to another rider", conflicts)
            opsTap("Cancelado em trânsito")
            printScreen("Em rota: cancellation in transit", conflicts)
            opsTap("Recalcular rota")
            printScreen("Em rota: route recalculated", conflicts)
            opsTap("Cancelado em trânsito")
            opsTap("Manter rota")
            printScreen("Em rota: a second one dismissed", conflicts)

            val signal = Regex("^(⚠️ Perda|🟢 Conexão|Ação gravada|Ações na fila|• )")
            opsTap("Simular perda de sinal")
            rule.onNodeWithTag("kitchen_pickup_ord_rappi_pizzaria").performScrollTo().performClick()
            printScreen("Em rota: signal lost, a pickup queued", signal)
            opsTap("Restaurar sinal")
            printScreen("Em rota: signal back", signal)

            rule.onNodeWithText("Radar").performClick()
            var activity: MainActivity? = null
            it.onActivity { a -> activity = a }
            // The cockpit's own voice (MainActivity's NeuralVoiceManager), reporting ready as a device's engine would
            val riderVoice = shadowOf(field(field(field(activity!!, "voiceManager"), "voice"), "tts") as TextToSpeech)
            riderVoice.onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.561684; longitude = -46.655981; accuracy = 4f; speed = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); riderVoice.spokenTextList.any { t -> t.contains("Paulista") } }
            println("Zones spoken: ${riderVoice.spokenTextList.filter { t -> t.contains("zona") }.distinct()}")
            println("Vibration pattern: ${vibrator.pattern.toList()}")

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

            // [VOICE] Listening on; phrases the speech recognizer hears act on the Radar tab.
            shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            rule.onNodeWithTag("voice_listen_switch").performScrollTo().performClick()
            backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
            backend.queueOffer("Sushi Yama", value = 20.0, distanceKm = 3.0, appName = "Rappi")
            val voiceLines = Regex("^(🟢 Ouvindo|Último comando|Comando detectado|🗣️|Comando não|🟢 Radar|⏸️ Radar|iFood ·|Rappi ·|Ofertas \\(|R\\$ .* corrida)")
            fun say(phrase: String) {
                val heard = android.os.Bundle().apply { putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
                org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowSpeechRecognizer>(
                    org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
                looper.idle()
                printScreen("Voz: \"$phrase\"", voiceLines)
            }
            say("buscar entregas mescladas")
            rule.waitUntil(10_000) { looper.idle(); rule.onAllNodesWithText("Rappi · Sushi Yama").fetchSemanticsNodes().isNotEmpty() }
            listOf("ler a oferta", "recusar Rappi", "navegar").forEach(::say)
            println("Maps opened: ${shadowOf(context as Application).nextStartedActivity?.data}")
            listOf("aceitar", "quanto ganhei", "saúde do sistema", "modo foco desligar", "filtro mínimo 20", "radar desligar",
                "radar ligar", "ajuda", "pedir uma pizza").forEach(::say)
            println("Server received: decisions=${backend.received("/api/offers/decision").map { it.get("action").asString + " " + it.get("description").asString }}")

            // The plans screen from the Finanças tab: each action runs to its refusal or pending state.
            rule.onNodeWithText("Finanças").performClick()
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

            // [MARKETING] The admin unlock with the replacement's PIN, then each Marketing card's actions;
            // leaving the tab and coming back reloads the cards with the admin token.
            println("Admin unlock: ${runBlocking { AdminSecurityManager.authenticateWithServer(context, adminPin) }}")
            rule.onNodeWithText("Mesclagens").performClick()
            rule.onNodeWithText("Finanças").performClick()
            fun clickTag(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
            clickTag("btn_channel_instagram")
            clickTag("btn_generate_meta_organic_post")
            waitFor("RASCUNHO")
            clickTag("btn_discover_meta_ig")
            waitFor("IG Business OK")
            clickTag("btn_publish_meta_organic_post")
            waitFor("PUBLICADO")
            clickTag("btn_test_meta_organic_comment")
            waitFor("Direct DM")
            click("Retomar campanha")
            waitFor("Campanha ATIVA")
            type("Novo orçamento diário (R$)", "35")
            click("Salvar orçamento")
            waitFor("Orçamento diário: R$ 35,00")
            clickTag("switch_ai_sales")
            waitFor("IA ligada 24h")
            type("Mensagem do cliente", "Tá caro, não sei se vale")
            click("Simular negociação")
            waitFor("OBJECAO_PRECO")
            rule.onNodeWithText("Mensagem do cliente").performScrollTo().performTextReplacement("quero")
            click("Simular negociação")
            waitFor("PIX_PENDENTE")
            click("Testar nota de voz")
            waitFor("Simulação de nota de voz")
            click("Disparar lembrete Pix")
            waitFor("Lembretes Pix: 1")
            click("Otimizar anúncios")
            waitFor("Orçamento otimizado para")
            click("Rodar ciclo dos 10 agentes")
            waitFor("Alvo diário: R$")
            println("Singularidade -> ${ShadowToast.getTextOfLatestToast()}")
            printScreen("Marketing depois de cada ação", Regex("^(#|Publicados|FB Page|IG Business|Webhook|Comentário|Campanha|Orçamento|Gasto|IA |Conversas|Receita|Negócios|Cliente|Resposta|Simulação|Lembretes|Áudios|Ciclo|Alvo|Hoje|ROAS)"))
            AdminSecurityManager.lockAdmin() // the admin steps below unlock through the title's taps

            // [ADMIN] Five quick taps on the title open the PIN prompt; the replacement's PIN unlocks.
            repeat(4) { rule.onNodeWithText("Radar Cockpit").performClick() }
            println("PIN prompt after four taps: ${rule.onAllNodesWithText("🔐 Acesso administrativo").fetchSemanticsNodes().isNotEmpty()}")
            rule.onNodeWithText("Radar Cockpit").performClick()
            printScreen("PIN prompt after the fifth tap", Regex("^(🔐|PIN de|Desbloquear|Cancelar)"))
            rule.onNodeWithText("PIN de administrador").performTextInput(adminPin)
            rule.onNodeWithText("Desbloquear").performClick()
            waitFor("🔓 Admin")
            rule.onNodeWithText("⚙️").performClick()
            printScreen("Ajustes: modo administrador", Regex("^(Radar Cockpit|🔓|🔐 Modo|Liberado|Novo PIN|PIN atual)"))

            // [ADMIN] Account deletion from the settings section, after a fresh sign-in (Firebase asks for one).
            rule.onNodeWithText("Sair").performClick()
            rule.onNodeWithText("E-mail").performTextInput("entregador@example.com")
            rule.onNodeWithText("Senha").performTextInput("radar2026")
            rule.onNodeWithText("Entrar").performClick()
            val uid = Firebase.auth.currentUser!!.uid
            val userDoc = FirebaseFirestore.getInstance(context.getString(R.string.firestore_database_id)).collection("users").document(uid)
            val riderData = {
                "cloud: ${listOf("profiles", "deliveries").map { "$it=${userDoc.collection(it).get().result.size()}" }}; device: " +
                    listOf("radar_emergency_sos_prefs", "radar_backend_sync_prefs", "radar_onboarding_prefs", "radar_theme_preferences", "radar_notification_prefs")
                        .map { "$it=${context.getSharedPreferences(it, Context.MODE_PRIVATE).all.size} keys" } +
                    "; crash logs: ${File(context.filesDir, "crash_logs").exists()}"
            }
            println("What the rider has before deletion: ${riderData()}")
            rule.onNodeWithText("⚙️").performClick()
            rule.onNodeWithText("Excluir minha conta").performScrollTo().performClick()
            printScreen("Confirmation", Regex("^(Excluir conta|Sua conta e todos|Excluir definitivamente|Cancelar)"))
            rule.onNodeWithText("Excluir definitivamente").performClick()
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                ShadowToast.getTextOfLatestToast().startsWith("Sua conta")
            }
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            println("What is left after deletion: ${riderData()}")
            println("Server got the deletion: ${backend.received("/api/v1/account/delete")}")
            println("Signing in with the deleted account: " +
                runCatching { Firebase.auth.signInWithEmailAndPassword("entregador@example.com", "radar2026").result }.exceptionOrNull()?.cause?.message)
            printScreen("After account deletion")
            services.forEach { it.destroy() }
        }
        backend.shutdown()
    }
}
