/*
 * Robolectric tests of the Finanças tab in MainActivity, each signed in through the UI against its
 * own BackendReplacement. They drive the app's singleton managers (daily goal, savings milestones,
 * dispatch log, subscription) partly by clicks and partly by direct calls. They then read back the
 * on-screen text, the manager state, posted notifications, started intents and the exported CSV
 * file. FileProvider's static root cache is cleared around each test, because each test's
 * application has its own files folder. The chart test finds its WebView in the view tree and
 * calls the JavaScript bridge as the page would.
 */
package com.example

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.example.backend.BackendReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Finanças tab's cards: goals and shift, savings milestones, dispatch log and CSV, growth catalogue, chart. */
@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var backend: BackendReplacement
    /**
     * A getter, so it always reads the application of the rule's current activity.
     */
    private val app get() = rule.activity.application

    /**
     * FileProvider keeps each authority's roots in a static cache, while each test's application has
     * its own files folder: forgotten before and after, so no share or update finds stale roots.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Before
    fun signIn() {
        // Cleared before anything else, so the CSV share later builds its roots from this test's
        // files folder.
        forgetFileProviderRoots()
        backend = BackendReplacement().start()
        // The server URL is set before sign-in, so the calls that follow reach this test's
        // backend.
        RadarBackendSyncManager.updateServerUrl(rule.activity, backend.url)
        // Marks onboarding as done, so that the next lines find the sign-in fields.
        OnboardingPreferencesManager.setOnboardingCompleted(rule.activity)
        // The app's singletons keep the preferences of the application that first used them.
        SmartMarketingMilestoneManager.initialize(rule.activity)
        // Creates an account and waits for the UI to settle.
        rule.onNodeWithText("E-mail").performTextInput("financas@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    @After
    fun stop() {
        backend.shutdown()
        forgetFileProviderRoots()
    }

    /**
     * A substring match that answers true or false instead of failing, so it can serve as a
     * polling condition.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun finance() {
        rule.onNodeWithText("Finanças").performClick()
        rule.waitForIdle()
    }

    @Test
    fun anAcceptedTripRaisesTodaysEarningsAgainstTheGoal() {
        // Queues one offer: 18.5 for 3.2 km.
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
        // Each poll idles the main looper so that the fetched offers reach the UI, for up to 5 s
        // until the accept button shows.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); exists("ACEITAR") }
        rule.onNodeWithText("ACEITAR").performScrollTo().performClick()
        finance()
        // 18.5 against the target of 250 gives 18.5 / 250 = 7.4%.
        rule.onNodeWithText("Realizado: R$ 18,50").assertExists()
        rule.onNodeWithText("Alvo: R$ 250,00 (7,4%)").assertExists()
        // The summary shows the day's total, one trip and 3.2 km; the net sent to the milestones
        // is 18.5 − 3.2 × 0.17 = 17.956.
        rule.onNodeWithText("R$ 18,50 · 1 corrida(s) · 3,2 km", substring = true).assertExists()
        rule.onNodeWithText("— Pizzaria Centro (iFood) R$ 18,50", substring = true).assertExists()
        // The accepted trip's net (R$ 18,50 less R$ 0,17/km of fuel) reaches the savings milestones.
        assertEquals(17.956, SmartMarketingMilestoneManager.metricsState.value.netEarningsBrl, 0.001)

        // A cancelled delivery gives its value back; a minute with the cockpit open counts as online.
        DailyGoalTrackerManager.getInstance(rule.activity).rollbackDeliveryEarnings(18.5, isCompleted = true)
        rule.onNodeWithText("Radar").performClick()
        // A minute on the compose clock while the Radar tab is open shows as "1m" online.
        rule.mainClock.advanceTimeBy(60_000)
        finance()
        rule.onNodeWithText("Realizado: R$ 0,00").assertExists()
        rule.onNodeWithText("Tempo online: 1m").assertExists()
        assertEquals(0, DailyGoalTrackerManager.getInstance(rule.activity).todayDeliveries())
    }

    @Test
    fun savingsStartAtZeroAndCrossingTheFuelThresholdNotifiesOnceButNeverASubscriber() {
        val ctx = rule.activity
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Starts from reset metrics; the equality below checks every field against its default,
        // with only the last-dispatch text set.
        SmartMarketingMilestoneManager.resetDemoMetrics(ctx)
        // Before any ride the savings are zero, and the fuel and rides stages are locked.
        assertEquals(SmartMarketingMilestoneManager.MarketingMetrics(lastDispatchFormatted = "Nenhum disparo ainda"), SmartMarketingMilestoneManager.metricsState.value)
        // The first and fourth stages are unlocked, the second and third locked.
        assertEquals(listOf(true, false, false, true), SmartMarketingMilestoneManager.getMilestoneFunnelList(ctx).map { it.isUnlocked })
        // The first arguments add up: 20.0 stays under the 30 mark and posts nothing; 20.0 + 12.5
        // = 32.5 crosses it and posts one notification; adding 5.0 (37.5) posts no more.
        SmartMarketingMilestoneManager.recordFuelSaved(ctx, 20.0, 5.0)
        assertEquals(0, notifications.size())
        SmartMarketingMilestoneManager.recordFuelSaved(ctx, 12.5, 8.4)
        SmartMarketingMilestoneManager.recordFuelSaved(ctx, 5.0, 2.0)
        assertEquals(1, notifications.size())
        // The big-text body names the 32.50 total and the referral code; the newest log entry is
        // the R$ 30 stage, and the dispatch count is 1.
        val body = notifications.allNotifications.single().extras.getCharSequence("android.bigText").toString()
        assertTrue(body.contains("R$ 32,50") && body.contains(ViralMarketingShareManager.getReferralCode(ctx)))
        assertEquals("Marco Economia R$ 30", MarketingDispatchLogManager.logs.first().scenarioName)
        assertEquals(1, SmartMarketingMilestoneManager.metricsState.value.totalDispatches)

        // Second half: clears notifications and metrics, then stores an active paid tier.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        SmartMarketingMilestoneManager.resetDemoMetrics(ctx)
        // Touches the manager with this activity before its prefs are edited directly.
        SubscriptionManager.isSubscriptionActive(ctx)
        // PRO_MONTHLY, expiring 86,400,000 ms (one day) from now; commit writes it at once.
        SubscriptionManager.prefs.edit().putString("sub_tier", "PRO_MONTHLY")
            .putLong("sub_expiry_ms", System.currentTimeMillis() + 86_400_000L).commit()
        // 40.0 is over the 30 mark, yet a subscriber gets no notification and the stage stays
        // undispatched.
        SmartMarketingMilestoneManager.recordFuelSaved(ctx, 40.0, 10.0)
        assertEquals(0, notifications.size())
        assertTrue(!SmartMarketingMilestoneManager.isStageDispatched(SmartMarketingMilestoneManager.STAGE_FUEL_SAVED_30))
    }

    @Test
    fun aStageSentByHandIsLoggedExportedAsCsvSharedAndCleared() {
        // Binds the log to this activity's application and empties it, so only this test's two
        // dispatches count.
        MarketingDispatchLogManager.initialize(rule.activity)
        MarketingDispatchLogManager.clearLogs(rule.activity)
        finance()
        // Dispatches two stages by hand.
        rule.onNodeWithTag("dispatch_STAGE_WELCOME_PILOT").performScrollTo().performClick()
        rule.onNodeWithTag("dispatch_STAGE_AGGRESSIVE_CLOSING").performScrollTo().performClick()
        rule.onNodeWithText("Boas-Vindas Piloto", substring = true).assertExists()
        rule.onNodeWithText("📤 Exportar CSV").performScrollTo().performClick()

        // The export starts a chooser; the share intent inside it carries the file's content URI.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI's authority is the app's FileProvider.
        assertEquals("content://com.example.provider", "${uri.scheme}://${uri.authority}")
        // The URI names the file under the provider's files-path (read directly: the JVM keeps
        // Robolectric from closing a provider's descriptor).
        val csv = java.io.File(app.filesDir, uri.path!!).readLines()
        // The header counts two dispatches; the delivered rows are newest first, so the second
        // click's stage, read from the third semicolon field, comes before the first's.
        assertTrue(csv.contains("# Total de Disparos Registrados;2"))
        val rows = csv.filter { it.contains(";Entregue (Push FCM);") }
        assertEquals(listOf("Fechamento Pix 7º Dia", "Boas-Vindas Piloto"), rows.map { it.split(";")[2] })
        // The campaign section holds the chart's points, oldest first.
        assertTrue(csv.indexOf("Campanha_Periodo;Lucro_Liquido_BRL;Distancia_KM;Taxa_BRL_por_KM;Assinantes_Convertidos") > 0)
        rule.onNodeWithText("4 registros exportados", substring = true).assertExists()

        // Clearing leaves the empty-log message.
        rule.onNodeWithText("🗑️ Limpar").performScrollTo().performClick()
        rule.onNodeWithText("Nenhum disparo registrado.").assertExists()
    }

    @Test
    fun aCampaignCheckoutOpensInTheBrowserWithItsUtm() {
        finance()
        // The tag names a campaign; the view intent it starts carries that campaign's source and
        // name in the UTM query.
        rule.onNodeWithTag("checkout_tiktok_rejeicao_automatica").performScrollTo().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("tiktok_ads", opened.data!!.getQueryParameter("utm_source"))
        assertEquals("rejeicao_automatica", opened.data!!.getQueryParameter("utm_campaign"))
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aChartPointTappedOnThePageShowsItsFigures() {
        finance()
        // Scrolling to the chart's card composes it, so its WebView exists.
        rule.onNodeWithText("📈 Lucro por km dos disparos").performScrollTo()
        val web = findWebView(rule.activity.window.decorView)!!
        // The last HTML loaded must name the newest dispatch and contain no __POINTS__ marker, so
        // the points have been filled in.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        val last = MarketingDispatchLogManager.logs.first()
        assertTrue(page.data.contains(last.scenarioName) && !page.data.contains("__POINTS__"))
        // As the page's script calls it when a point is tapped.
        (shadowOf(web).getJavascriptInterface("MarketingBridge") as MarketingDashboardBridge)
            .onChartPointClick("16/12 Super Sexta", 310.0, 48.0, 6.4583)
        // Lets the callback's update reach the UI: 310.0 over 48.0 km is 6.4583, shown rounded as
        // R$ 6,46/km, and 48.0 shows as "48,0 km".
        rule.waitForIdle()
        rule.onNodeWithText("16/12 Super Sexta · lucro R$ 310,00 · 48,0 km · R$ 6,46/km").assertExists()
    }
}
