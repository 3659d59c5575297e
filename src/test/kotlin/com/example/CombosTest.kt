/*
 * Exercises the pairing engine singleton through several routes. Offers reach it directly through
 * `ingestPoolOffers`, or through fake accessibility windows that JarvisAccessibilityService reads
 * when it gets an event. The ranked combos then feed the overlay bubble and the Mesclagens tab.
 * setUp resets the shared engine before every test: it empties the pool, turns hold mode on,
 * enables all categories with the SMART_COMPATIBLE policy for a moto with a trunk, and puts the
 * courier on the pickup point used by every offer. Ranking runs asynchronously, so tests poll with
 * `await` instead of reading the result at once.
 */
package com.example

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.location.Location
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The split-screen radar, the order pool's pairing and scoring, the overlay HUD and the pair launch. */
@RunWith(RobolectricTestRunner::class)
class CombosTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the singleton again. Its state outlives each test, which is
     * why setUp resets it.
     */
    private val engine get() = DeepOrderPoolMergingEngine.getInstance(context)
    /**
     * Holds only the controller from the most recent `connectService` call, and tearDown destroys
     * only that one. It stays null in tests that never connect.
     */
    private var service: ServiceController<JarvisAccessibilityService>? = null

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        engine.clearPool()
        // Hold mode is on by default. Tests that need the ranking to follow later preference
        // changes switch it off.
        engine.toggleHoldMode(true)
        // The overlay is process-wide: only the overlay test lets it draw.
        ShadowSettings.setCanDrawOverlays(false)
        // `persist = true` also writes these choices to storage. That overwrites a policy an
        // earlier test saved, such as SAME_CATEGORY_ONLY, before anything reloads preferences.
        engine.setCategoryPreferences(RideDeliveryCategory.entries.toSet(), CategoryMergingPolicy.SMART_COMPATIBLE, persist = true, vehicleProfile = VehicleCargoProfile.MOTO_COM_BAU)
        // These coordinates equal the pickup coordinates `offer()` gives every offer, so the
        // courier starts at each pickup.
        LocationService.updateLocationFromKeepAlive(Location("gps").apply { latitude = -23.5615; longitude = -46.6558 }, 0.0, context)
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * `getDeclaredMethod` finds only methods declared on JarvisAccessibilityService itself, so
     * this relies on the class overriding `onServiceConnected`. The controller is kept so tearDown
     * can destroy it.
     */
    private fun connectService(): JarvisAccessibilityService {
        val controller = Robolectric.buildService(JarvisAccessibilityService::class.java).create()
        service = controller
        // The system connects an enabled service; here the test does.
        JarvisAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").invoke(controller.get())
        return controller.get()
    }

    /** One app window whose root node holds the offer's texts, built with Android's own classes. */
    private fun window(pkg: String, texts: List<String>, top: Int, bottom: Int): AccessibilityWindowInfo {
        val root = AccessibilityNodeInfo()
        root.packageName = pkg
        // Each text becomes its own child node under the root, in list order, so the scraper sees
        // every label, price and distance as a separate node.
        texts.forEach { text -> shadowOf(root).addChild(AccessibilityNodeInfo().also { it.text = text }) }
        return AccessibilityWindowInfo.obtain().also {
            shadowOf(it).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            shadowOf(it).setRoot(root)
            // Windows span the full width, 0 to 1080, and `top` to `bottom` vertically.
            // showTwoApps uses 0–380 and 420–900, which stacks the first window above the second.
            shadowOf(it).setBoundsInScreen(Rect(0, top, 1080, bottom))
        }
    }

    private fun await(condition: () -> Boolean): Boolean {
        // The condition is checked before each 50 ms sleep, for up to 100 tries (about 5 s).
        // Returning false instead of throwing lets callers wrap it in assertTrue.
        repeat(100) { if (condition()) return true; Thread.sleep(50) }
        return false
    }

    /**
     * Every offer shares the pickup point set in setUp. Only store, value, distance, drop-off and
     * category vary, and the package is "com." plus the given app.
     */
    private fun offer(app: String, store: String, value: Double, km: Double, dLat: Double, dLng: Double, category: RideDeliveryCategory) =
        ScreenPoolOffer(app, "com.$app", store, dropoffAddress = "Rua $store", value = value, distanceKm = km,
            pickupLat = -23.5615, pickupLng = -46.6558, dropoffLat = dLat, dropoffLng = dLng, category = category)

    private fun poolPharmacyAndBurger() {
        // A pharmacy and a fast-food offer with nearby drop-offs (latitude -23.5650 against
        // -23.5655). Being in different categories, whether they pair depends on the merging
        // policy.
        engine.ingestPoolOffers("iFood", listOf(offer("ifood", "Drogasil", 15.0, 0.4, -23.5650, -46.6558, RideDeliveryCategory.FARMACIA)))
        engine.ingestPoolOffers("Rappi", listOf(offer("rappi", "Burger King", 14.0, 0.45, -23.5655, -46.6560, RideDeliveryCategory.FAST_FOOD)))
    }

    /** iFood on top and 99 below, each showing one offer, as the service reports them. */
    private fun showTwoApps(bottomStore: String) {
        val svc = connectService()
        shadowOf(svc).setWindows(listOf(
            window("com.ifood.entregador", listOf("Nova entrega", "Burger King Paulista", "R$ 22,50", "3,4 km", "Rua Augusta, 2077"), 0, 380),
            window("com.didiglobal.driver", listOf(bottomStore, "R$ 18,00", "2,9 km", "Av. Rebouças, 1800"), 420, 900)
        ))
        // One window-state event is enough for the service to read both windows set just above.
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    }

    @Test
    fun scrapedWindowsBecomePoolOffersAndARankedCombo() {
        showTwoApps("Habib's Consolação")

        val coordinator = SplitScreenDualRadarCoordinator.getInstance(context)
        assertTrue(coordinator.isSplitScreenActive.value)
        assertEquals(WindowVerticalPosition.TOP, coordinator.topWindowTelemetry.value!!.position)
        val pool = engine.scannedPoolOffers.value
        // The pool keeps window order, top then bottom. The package com.didiglobal.driver is
        // reported under the app name "99Food".
        assertEquals(listOf("iFood", "99Food"), pool.map { it.appName })
        // "R$ 22,50" and "3,4 km" are read with a decimal comma as 22.5 and 3.4.
        assertEquals(listOf(22.5, 18.0), pool.map { it.value })
        assertEquals(listOf(3.4, 2.9), pool.map { it.distanceKm })
        assertEquals(listOf("Burger King Paulista", "Habib's Consolação"), pool.map { it.restaurantName })
        assertEquals("Rua Augusta, 2077", pool[0].dropoffAddress)
        assertTrue(await { engine.rankedCombos.value.isNotEmpty() })
        val combo = engine.rankedCombos.value.single()
        assertEquals(setOf("iFood", "99Food"), setOf(combo.primaryOffer.appName, combo.secondaryOffer.appName))
        // Total revenue is the sum of both offers: 22.5 + 18.0 = 40.5.
        assertEquals(40.5, combo.totalGrossRevenue, 0.001)
        assertEquals(4, combo.executionSteps.size)
    }

    @Test
    fun aWindowWithoutPriceOrDistanceGivesNoOfferAndOneWindowIsFullScreen() {
        val svc = connectService()
        // The window has a price but only "5 min" where a km distance would be, so no offer comes
        // out. As the only window, spanning 0–900, it does not count as split screen, so there is
        // no top-window telemetry.
        shadowOf(svc).setWindows(listOf(window("com.ifood.entregador", listOf("Burger King", "R$ 22,50", "5 min"), 0, 900)))
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        val coordinator = SplitScreenDualRadarCoordinator.getInstance(context)
        assertFalse(coordinator.isSplitScreenActive.value)
        assertEquals(null, coordinator.topWindowTelemetry.value)
        assertTrue(engine.scannedPoolOffers.value.isEmpty())
    }

    @Test
    fun thePolicyDecidesTheRankingAndHoldModeKeepsIt() {
        val forbidden = AngularProximityKitchenMergingOptimizer.optimizeDeliveryMerge(
            offer("a", "Drogasil", 15.0, 0.4, -23.5650, -46.6558, RideDeliveryCategory.FARMACIA),
            offer("b", "Burger King", 14.0, 0.45, -23.5655, -46.6560, RideDeliveryCategory.FAST_FOOD),
            0.2, mergingPolicy = CategoryMergingPolicy.SAME_CATEGORY_ONLY
        )
        // Under SAME_CATEGORY_ONLY, pharmacy plus fast food gets a multiplier of 0. That zeroes
        // the overall score, and the pair is not approved.
        assertEquals(0f, forbidden.categoryCompatibility!!.scoreMultiplier)
        assertEquals(0f, forbidden.overallScore)
        assertFalse(forbidden.isApproved)

        // Hold mode is off, so the ranking follows the policy change made two steps below.
        engine.toggleHoldMode(false)
        poolPharmacyAndBurger()
        assertTrue(await { engine.rankedCombos.value.size == 1 })
        engine.setCategoryPreferences(engine.selectedCategories.value, CategoryMergingPolicy.SAME_CATEGORY_ONLY, persist = true)
        assertTrue(await { engine.rankedCombos.value.isEmpty() })
        // The choice was saved: changing it in memory only and reloading brings it back.
        engine.setCategoryPreferences(engine.selectedCategories.value, CategoryMergingPolicy.SMART_COMPATIBLE)
        engine.syncPreferencesFromStorage()
        assertEquals(CategoryMergingPolicy.SAME_CATEGORY_ONLY, engine.mergingPolicy.value)

        engine.toggleHoldMode(true)
        // From SAME_CATEGORY_ONLY, one cycle moves to ALL_CROSS_CATEGORY. Even with hold mode back
        // on, this policy change re-ranks, and the pair returns.
        engine.cycleMergingPolicy()
        assertEquals(CategoryMergingPolicy.ALL_CROSS_CATEGORY, engine.mergingPolicy.value)
        assertTrue(await { engine.rankedCombos.value.size == 1 })
        // All categories were selected, so this toggle removes FAST_FOOD.
        engine.toggleCategoryFilter(RideDeliveryCategory.FAST_FOOD)
        // A fixed wait is used because the expected result is that nothing changes, so there is no
        // condition to poll for.
        Thread.sleep(500)
        // The filter now forbids the pair, but hold mode keeps the last ranking.
        assertEquals(1, engine.rankedCombos.value.size)
    }

    @Test
    fun theCityInAPickupAddressKeepsTheCategoryWait() {
        // A pickup address ending in a city name still gets the 7-minute wait for a RESTAURANTE
        // offer.
        assertEquals(7, AngularProximityKitchenMergingOptimizer.estimateSingleRestaurantWait("Sushi Yama", "Rua Teodoro Sampaio, 1500, Sao Paulo", RideDeliveryCategory.RESTAURANTE))
    }

    @Test
    fun rideAndParcelGetTheHybridStrategy() {
        // A ride offer and a parcel offer. The engine pairs them into a hybrid chain that carries
        // the parcel in the trunk and serves the passenger first.
        engine.ingestPoolOffers("Uber", listOf(offer("uber", "Passageiro", 16.0, 3.0, -23.5750, -46.6720, RideDeliveryCategory.PASSAGEIRO)))
        engine.ingestPoolOffers("Lalamove", listOf(offer("lalamove", "Encomenda", 14.0, 2.5, -23.5730, -46.6700, RideDeliveryCategory.ENCOMENDA_FRETE)))
        assertTrue(await { engine.rankedCombos.value.isNotEmpty() })
        val chain = engine.rankedCombos.value.single().hybridChain!!
        assertEquals(HybridChainStrategy.CO_CARRY_TRUNK_PASSENGER_FIRST, chain.strategy)
        assertEquals(RideDeliveryCategory.ENCOMENDA_FRETE, chain.parcelOffer.category)
        // Destructuring takes the pool's first two offers in ingestion order: the Uber ride, then
        // the Lalamove parcel.
        val (ride, parcel) = engine.scannedPoolOffers.value
        // Without a trunk the parcel cannot ride along: this chain is too long, so the pair is refused.
        val noTrunk = AngularProximityKitchenMergingOptimizer.optimizeDeliveryMerge(ride, parcel, 0.2, vehicleProfile = VehicleCargoProfile.MOTO_SEM_BAU)
        assertEquals(HybridChainStrategy.REJECTED_UNSAFE, noTrunk.hybridChain!!.strategy)
        assertFalse(noTrunk.isApproved)
    }

    @Test
    fun aDiamondDealReachesTheOverlay() {
        // Two pharmacies share a category, so they pair under the SMART_COMPATIBLE policy from
        // setUp. The restaurant names are joined with " & " in ingestion order.
        ShadowSettings.setCanDrawOverlays(true)
        engine.ingestPoolOffers("iFood", listOf(offer("ifood", "Drogasil", 15.0, 0.4, -23.5650, -46.6558, RideDeliveryCategory.FARMACIA)))
        engine.ingestPoolOffers("Rappi", listOf(offer("rappi", "Droga Raia", 14.0, 0.45, -23.5655, -46.6560, RideDeliveryCategory.FARMACIA)))
        val overlay = OverlayWindowManager.getInstance(context)
        assertTrue(await { overlay.currentTacticalOffer?.comboRestaurants == "Drogasil & Droga Raia" })
        assertTrue(engine.rankedCombos.value.single().isDiamondDeal)
        // The shadow window manager records every view added to the window service, which shows
        // whether the bubble was actually attached.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE))
        // The bubble is added on the main thread.
        assertTrue(await { shadowOf(Looper.getMainLooper()).idle(); windows.views.isNotEmpty() })
        assertEquals(overlay.bubbleText(), (windows.views.single() as TextView).text.toString())
        // The bubble uses the offers' app names as given to `offer()`, in lower case, and the
        // combined value 15.0 + 14.0 = 29.00 with a decimal point.
        assertTrue(overlay.bubbleText().startsWith("💎 ifood + rappi R$ 29.00"))
    }

    @Test
    fun launchingAPairStartsBothApps() {
        val pm = shadowOf(context.packageManager)
        // Each package gets an activity with a MAIN/LAUNCHER filter, so the package manager can
        // resolve a launch intent for both apps.
        listOf("com.ifood.entregador", "com.didiglobal.driver").forEach { pkg ->
            val activity = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val svc = connectService()
        val coordinator = SplitScreenDualRadarCoordinator.getInstance(context)
        assertTrue(coordinator.launchSplitScreenPair(context, SplitScreenDualRadarCoordinator.PRECONFIGURED_PAIRS[0]))
        // This runs every main-looper task due within 1400 ms, so launches posted with a delay up
        // to that long take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        val app = shadowOf(context as android.app.Application)
        val started = listOf(app.nextStartedActivity, app.nextStartedActivity).associateBy { it.component?.packageName }
        assertEquals(setOf("com.ifood.entregador", "com.didiglobal.driver"), started.keys)
        // Only the 99 app's intent has FLAG_ACTIVITY_LAUNCH_ADJACENT set, so it opens beside iFood
        // rather than replacing it.
        assertNotEquals(0, started.getValue("com.didiglobal.driver").flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        assertEquals(0, started.getValue("com.ifood.entregador").flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        // The service performed exactly one global action: toggling split screen.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(svc).globalActionsPerformed)
    }

    @Test
    fun theMesclagensTabShowsTheCardsAndTheRankedCombosThatItsPolicyReRanks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("E-mail").performTextInput("combos@example.com")
            rule.onNodeWithText("Senha").performTextInput("segredo123")
            rule.onNodeWithText("Criar conta").performClick()
            // Hold mode goes off before the windows arrive, so choosing another policy further
            // down re-ranks what the tab shows.
            engine.toggleHoldMode(false)
            showTwoApps("Drogaria São Paulo")
            rule.onNodeWithText("Mesclagens").performClick()
            // The revenue label shows 22,50 + 18,00 = 40,50 with a decimal comma, while the base
            // card below prints its distance as 2.9 with a point.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Receita R$ 40,50", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Base: 99Food • Drogaria São Paulo • R$ 18,00 • 2.9 km").assertExists()
            // The split screen's two offers are judged together: different stores, no shared pickup.
            rule.onNodeWithText("⚠️ Mesclagem Incompatível (Desvio Alto)").assertExists()
            rule.onNodeWithTag("dual_split_window_simulator_card").assertExists()
            rule.onNodeWithTag("tactical_merged_route_map_card").assertExists()
            rule.onNodeWithText("iFood + 99Food •", substring = true).assertExists()
            // Choosing the same-category policy in the tab leaves no approved combo, and the tab
            // shows its empty message.
            rule.onNodeWithText("Mesma Categoria").performScrollTo().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Nenhum combo aprovado ainda.").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
