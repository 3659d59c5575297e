/*
 * Drives the Mesclagens tab's in-route section and the cancellation, conflict-resolution and
 * high-demand geofence objects under Robolectric. Each test checks what the screen shows, and
 * where relevant what is spoken, vibrated, drawn as an overlay, sent to the backend replacement,
 * and stored in the Room database and decision log. Before each test, a fresh backend replacement
 * is started and its URL is given to the sync manager, and the shared text-to-speech manager is
 * marked ready so that its shadow engine records speech. Location is pushed in through the
 * keep-alive entry point. Teardown puts it back at a fixed point with zero speed, so the next test
 * does not inherit this test's speed or zone.
 */
package com.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import com.example.radar.data.RadarRoomDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The Mesclagens tab's "Em rota" tools and the high-demand zone alerts. */
@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    /**
     * The application context is shared by the package-manager setup, the database queries, the
     * vibrator and the window manager.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The compose rule's host activity, which the app's manifest does not declare
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // This registers ComponentActivity together with a MAIN/LAUNCHER filter, so that the
        // compose rule can resolve and launch it under Robolectric.
        override fun before() {
            val host = ComponentName(context, ComponentActivity::class.java)
            shadowOf(context.packageManager).addActivityIfNotPresent(host)
            shadowOf(context.packageManager).addIntentFilterForActivity(
                host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }

    /**
     * Order 1 makes this rule start after the host activity has been registered. With a lower
     * order, the launch would find no activity to resolve.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()
    private lateinit var backend: BackendReplacement
    private lateinit var voice: ShadowTextToSpeech

    @Before
    fun start() {
        // start() returns the same instance, so the server is running before its url is read on
        // the next line.
        backend = BackendReplacement().start()
        RadarBackendSyncManager.updateServerUrl(context, backend.url)
        // This reports the engine as ready by hand. From then on, the shadow of the last created
        // TextToSpeech collects every utterance in spokenTextList, and the tests read that list
        // through voice.
        TextToSpeechManager.getInstance(context).onInit(TextToSpeech.SUCCESS)
        voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @After
    fun stop() {
        // This resets the shared location state to a fixed point at 0 km/h, whatever the test did.
        moveTo(-23.561684, -46.655981, 0.0)
        backend.shutdown()
    }

    /** The section in a scrolling column, as the Mesclagens tab shows it. */
    private fun showSection() = rule.setContent {
        // The vertical scroll lets performScrollTo bring nodes below the fold into view before
        // they are clicked.
        Column(Modifier.verticalScroll(rememberScrollState())) { InRouteOperationsSection() }
    }

    /**
     * The match is on substrings, so a partial text such as "07:5" matches a countdown that shows
     * 07:59 or 07:50.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The main looper is idled on each poll so that posted work runs. Without this, state changes
     * queued on the main thread would never show and the wait would time out after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Only latitude and longitude are set on the Location. The speed reaches the service through
     * the separate speedKmh argument.
     */
    private fun moveTo(lat: Double, lng: Double, speedKmh: Double) = LocationService.updateLocationFromKeepAlive(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng }, speedKmh, context
    )


    /**
     * This returns the last pattern handed to the vibrator. For example, [0, 30] means no delay
     * and then a 30 ms pulse.
     */
    private fun vibration() = shadowOf(context.getSystemService(Vibrator::class.java)).pattern.toList()

    @Test
    fun kitchenOrdersCountDownAndAnOrderIsMarkedPickedUp() {
        showSection()
        click("Cenário pizzaria")
        // A prefix of the countdown is used because the seconds keep ticking between polls.
        waitFor { exists("Pizza Hut Consolação · 07:5") }
        // The pickup button is found by its test tag. After the tap, the order shows as picked up
        // at 00:00 and the button itself is gone.
        rule.onNodeWithTag("kitchen_pickup_ord_rappi_pizzaria").performScrollTo().performClick()
        waitFor { exists("Pizza Hut Consolação · 00:00 · Retirado") }
        rule.onNodeWithTag("kitchen_pickup_ord_rappi_pizzaria").assertDoesNotExist()
    }

    @Test
    fun pickupAdviceLeavesOutAnOrderAlreadyTaken() {
        showSection()
        click("Cenário pizzaria")
        // Before any pickup, the advice lists the second store as the second stop.
        waitFor { exists("2º Retirar Adega Paulista E") }
        rule.onNodeWithTag("kitchen_pickup_ord_ze_bebidas").performScrollTo().performClick()
        // Once that order is taken, the advice changes to simultaneous pickup, and neither the
        // ready message nor the pickup step names that store any more.
        waitFor { exists("Retirada simultânea liberada nos balcões") }
        assertFalse(exists("Adega Paulista Express já está pronto"))
        assertFalse(exists("Retirar Adega"))
    }

    @Test
    fun geofenceRadiusFollowsSpeedAndDensityAndFiltersThePickups() {
        // The speed is set before the section is shown, so the first reading already uses 3 km/h.
        moveTo(-23.561684, -46.655981, 3.0)
        showSection()
        rule.onNodeWithText("Polo Gastronômico / Shopping").performScrollTo().performClick()
        // Worked example at the same point: going from 3 to 18 km/h widens the radius from 450 m
        // to 500 m and lowers the merge score from 98% to 92%. Switching the density profile at 18
        // km/h then gives 1100 m and 80%.
        waitFor { exists("3,0 km/h · raio 450 m · mesclagem 98%") }
        moveTo(-23.561684, -46.655981, 18.0)
        waitFor { exists("18,0 km/h · raio 500 m · mesclagem 92%") }
        rule.onNodeWithText("Centro Urbano / Corredor").performScrollTo().performClick()
        waitFor { exists("18,0 km/h · raio 1100 m · mesclagem 80%") }
        // With the 1100 m radius, one pair of pickups falls inside the perimeter and the other
        // pair falls outside it.
        assertTrue(exists("✅ No perímetro: Outback Shopping Paulista & Pizza Hut Consolação (0 m)"))
        assertTrue(exists("⛔ Fora do perímetro: Burger King Pinheiros & Sushi Yama"))
    }

    @Test
    fun cancelledStackOrderIsRecalculatedAnnouncedAppliedAndDismissed() {
        // Overlay permission is granted so that the cancellation alert can add its window, which
        // is checked further down.
        ShadowSettings.setCanDrawOverlays(true)
        showSection()
        // The route earnings start at R$ 63,00. After the cancellation they drop to R$ 45,50, a
        // difference of R$ 17,50.
        waitFor { exists("Ganhos em rota: R$ 63,00") }
        click("✖ Rappi cancelou Pizza Hut Consolação")
        waitFor { exists("ROTA RESTANTE LUCRATIVA") }
        assertTrue(exists("Ganhos em rota: R$ 45,50 · 13,0 km"))
        assertTrue(exists("iFood · Outback Shopping Paulista · R$ 24,50"))
        assertTrue(voice.spokenTextList.last().startsWith("Atenção: O pedido de Pizza Hut Consolação foi cancelado."))
        // A single 30 ms pulse follows the announcement.
        assertEquals(listOf(0L, 30L), vibration())

        // The call to single() fails unless exactly one TextView is attached through the window
        // manager, and that view is the overlay.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<TextView>().single()
        assertTrue(overlay.text.startsWith("ROTA RESTANTE LUCRATIVA"))
        // The decision report goes to the backend asynchronously, so the test polls the requests
        // it received instead of checking once.
        waitFor { backend.received("/api/offers/decision").any { it.get("action").asString == "CANCELLED_PARTIAL" } }
        // This reads the cached offer's status with raw SQL through the Room open helper, and
        // returns null when the row is missing.
        val status = { RadarRoomDatabase.getDatabase(context).openHelper.readableDatabase
            .query("SELECT simulationStatus FROM cached_offers WHERE id = 'curated_paulista_duo'").use { if (it.moveToFirst()) it.getString(0) else null } }
        waitFor { status() == "CANCELLED_PARTIAL" }
        // The decision log is a file in filesDir. The test expects the cancelled restaurant to
        // appear in it as a JSON field.
        assertTrue(File(context.filesDir, OfferDecisionLogManager.LOG_FILE_NAME).readText().contains("\"cancelledRestaurant\":\"Pizza Hut Consolação\""))

        // Dismissing the alert removes the verdict text from the section.
        click("Dispensar alerta")
        waitFor { !exists("ROTA RESTANTE LUCRATIVA") }
    }

    @Test
    fun lossMakingRemainderIsDeclinedAndTotalCancellationReversesTheWholeDelivery() {
        // The second curated stack is used here. Cancelling one of its orders is expected to leave
        // a loss-making remainder.
        val stack = MergedDeliverySearchEngine.curatedMergedStacks[1]
        val loss = StackedOrderCancellationManager.simulateStackCancellation(context, listOf(stack))
        assertEquals("ALERTA DE PREJUÍZO", loss.verdictTitle)
        assertEquals("Sushi Yama", loss.cancelledRestaurant)
        // The recalculated offer is declined, and its waypoints keep only the remaining restaurant
        // and two addresses.
        assertFalse(loss.updatedRadarOffer!!.neuralDecision.isAccept)
        assertEquals(listOf("Burger King Pinheiros", "Rua Harmonia, 250", "Rua Aspicuelta, 90"), loss.updatedRadarOffer!!.waypointRoute)

        val single = loss.updatedRadarOffer!!
        // A name shorter than the restaurant's full name is passed, and the remaining order is
        // still expected to be cancelled entirely.
        val total = StackedOrderCancellationManager.processSubOrderCancellation(context, single, "Burger King")
        assertEquals("CANCELAMENTO TOTAL", total.verdictTitle)
        val offers = mutableListOf(single)
        val completed = mutableListOf(CompletedDeliveryItem(stack.id, "Burger King Pinheiros", "99 Food", 9.0, 3.0, 12, 8.5, "12:00"))
        var earnings = 30.0
        var deliveriesDecremented = false
        // This mutates the two lists in place and reports the earnings change as a delta. Worked
        // example: 30.0 + (−9.0) = 21.0, so the delta is minus the completed item's 9.0 value.
        StackedOrderCancellationManager.applyCancellationToState(
            context, total, offers, completed, onAdjustTodayEarnings = { earnings += it },
            onDecrementDeliveries = { deliveriesDecremented = true }
        )
        assertTrue(offers.isEmpty() && completed.isEmpty())
        assertEquals(21.0, earnings, 1e-9)
        assertTrue(deliveriesDecremented)
    }

    @Test
    fun aCancellationReachesTheNamedDeliveryAndTheOfferWithItsId() {
        val duo = MergedDeliverySearchEngine.curatedMergedStacks[0]
        val done = CompletedDeliveryItem("done_1", "Burger King Pinheiros & Sushi Yama", "99 Food + iFood", 21.0, 8.0, 28, 19.0, "12:00")
        // When a completed delivery carries the named restaurant, the event points at that
        // delivery's id rather than at the curated stack.
        val byTarget = StackedOrderCancellationManager.processSubOrderCancellationByTarget(context, "Sushi Yama", listOf(duo), listOf(done))
        assertEquals("done_1", byTarget.originalOfferId)
        assertEquals("Sushi Yama", byTarget.cancelledRestaurant)

        val event = StackedOrderCancellationManager.processSubOrderCancellation(context, duo, "Pizza Hut")
        val offers = mutableListOf(RadarOffer(id = "earlier", appName = "Rappi", restaurant = "Pizza Hut Consolação", value = 15.0, distanceKm = 3.0), duo)
        // An empty completed list is passed, and the deliveries callback is left out.
        StackedOrderCancellationManager.applyCancellationToState(context, event, offers, mutableListOf(), onAdjustTodayEarnings = {})
        // The earlier offer survives even though its restaurant matches. Only the offer with the
        // stack's id is replaced, in the same position, by its "_recal" version.
        assertEquals(listOf("earlier", "curated_paulista_duo_recal"), offers.map { it.id })
    }

    @Test
    fun lostRaceIsCountedAtOnceAndConfirmedTransitCancellationRecoversTheFee() {
        showSection()
        // The engine state is a shared flow, so the counts are compared against their values at
        // the start instead of against absolute numbers.
        val before = MultiAppConflictResolutionEngine.engineState.value
        click("Oferta perdida")
        waitFor { exists("Oferta da 99 Food aceita por outro entregador") }
        // A lost race is counted as soon as it is shown, before any further choice is made.
        assertEquals(before.totalConflictsResolved + 1, MultiAppConflictResolutionEngine.engineState.value.totalConflictsResolved)
        click("Cancelado em trânsito")
        waitFor { exists("99 Food cancelou Burger King Shopping Paulista. Seguir só com iFood") }
        click("Recalcular rota")
        waitFor { exists("GPS recalculado exclusivamente para iFood (3.5 km)") }
        val after = MultiAppConflictResolutionEngine.engineState.value
        assertEquals(before.totalConflictsResolved + 2, after.totalConflictsResolved)
        // Confirming the recalculated route adds a second resolved conflict and recovers R$ 7,50.
        assertEquals(before.recoveredRevenueBrl + 7.5, after.recoveredRevenueBrl, 1e-9)
    }

    @Test
    fun dismissedTransitCancellationCountsNothing() {
        showSection()
        val before = MultiAppConflictResolutionEngine.engineState.value
        click("Cancelado em trânsito")
        // Choosing to keep the route closes the prompt without counting anything, and the
        // lost-offer button is available again.
        click("Manter rota")
        waitFor { exists("Rota atual mantida pelo entregador.") }
        assertTrue(exists("Oferta perdida"))
        val after = MultiAppConflictResolutionEngine.engineState.value
        assertEquals(before.totalConflictsResolved, after.totalConflictsResolved)
        assertEquals(before.recoveredRevenueBrl, after.recoveredRevenueBrl, 1e-9)
    }

    @Test
    fun signalLossCachesTheDeliveriesQueuesActionsAndFlushesThemOnReturn() {
        showSection()
        click("Simular perda de sinal")
        waitFor { exists("Modo Túnel ativado") }
        val cached = { RadarRoomDatabase.getDatabase(context).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM cached_offers WHERE simulationStatus = 'IN_PROGRESS'").use { it.moveToFirst(); it.getInt(0) } }
        waitFor { cached() == 2 }
        click("Cenário fast food")
        // A pickup made while the signal is lost is queued as an offline action.
        rule.onNodeWithTag("kitchen_pickup_ord_99_bk").performScrollTo().performClick()
        waitFor { exists("• Pedido retirado: Burger King Paulista") }
        click("Restaurar sinal")
        // Restoring the signal flushes the single queued action and leaves the queue empty.
        waitFor { exists("1 ações sincronizadas") }
        assertTrue(exists("Ações na fila offline: 0"))
    }

    @Test
    fun enteringAndLeavingAHighDemandZoneVibratesAndSpeaksItsName() {
        // The test starts outside every zone, so the first move below is an entry.
        moveTo(-23.0, -46.0, 10.0)
        val voiceManager = NeuralVoiceManager(context)
        // NeuralVoiceManager creates its own TextToSpeech, so the test takes that instance's
        // shadow and fires its init listener.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        fun spoken() = engine.spokenTextList
        val voiceOn = mutableStateOf(true)
        // Dispatchers.Unconfined starts the collector at once on this thread, so it is subscribed
        // before the first move.
        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            HighDemandGeofenceMonitor.transitions().collect(GeofenceTransitionCollector(context, voiceManager, voiceOn))
        }
        moveTo(-23.5505, -46.6333, 10.0)
        // Entering a zone gives three 60 ms pulses. Leaving it gives one 30 ms pulse.
        assertEquals(listOf(0L, 60L, 60L, 60L), vibration())
        assertTrue(spoken().last().startsWith("Atenção: você entrou na zona de alta demanda Centro / Sé."))
        moveTo(-23.0, -46.0, 10.0)
        assertEquals(listOf(0L, 30L), vibration())
        assertEquals("Você saiu da zona de alta demanda Centro / Sé.", spoken().last())

        // With the voice switched off, entering the zone still vibrates but adds nothing to the
        // spoken list.
        voiceOn.value = false
        val said = spoken().size
        moveTo(-23.5505, -46.6333, 10.0)
        assertEquals(listOf(0L, 60L, 60L, 60L), vibration())
        assertEquals(said, spoken().size)
        // Cancelling the job stops the collector, so later tests get no transitions from this one.
        job.cancel()
    }
}
