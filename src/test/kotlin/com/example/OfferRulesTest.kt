/*
 * Tests the rules under the radar without UI. It covers RadarDecisionEngine's minimums, fetching
 * pending stacks from a backend replacement and mapping them to radar offers, the category
 * classifier, and the day rollover of the free-tier scan count. The backend is started and shut
 * down inside its own test. A port with nothing listening then covers the unreachable case.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the radar: the engine's verdicts, the pending stacks and the daily scan count. */
@RunWith(RobolectricTestRunner::class)
class OfferRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theEngineAcceptsOnlyAboveBothMinimums() {
        // R$ 18,50 over 3,2 km is about R$ 5,78/km, which is above both minimums.
        assertTrue(RadarDecisionEngine.evaluate(18.5, 3.2, "iFood").isAccept)
        // R$ 9,00 over 6,0 km is R$ 1,50/km, which is under the R$ 2,00/km minimum.
        val poorPerKm = RadarDecisionEngine.evaluate(9.0, 6.0, "Rappi")
        assertFalse(poorPerKm.isAccept)
        assertTrue(poorPerKm.reason.contains("Abaixo do mínimo de R$ 2,00/km"))
        // Over 0,5 km this is R$ 10,00/km, but the value alone is below the minimum, so the offer
        // is declined.
        val tooLow = RadarDecisionEngine.evaluate(5.0, 0.5, "iFood")
        assertFalse(tooLow.isAccept)
        assertTrue(tooLow.reason.contains("Valor abaixo do mínimo"))
        assertEquals("decline", tooLow.decision)
    }

    @Test
    fun pendingStacksComeFromTheServerAndAnUnreachableOneGivesNone() {
        val backend = BackendReplacement().start()
        try {
            RadarBackendSyncManager.updateServerUrl(context, backend.url)
            val id = backend.queueOffer("Drogasil Paulista", value = 12.0, distanceKm = 2.0, appName = "Rappi")
            val offer = MergedDeliverySearchEngine.mapBackendStackToRadarOffer(runBlocking { RadarDecisionEngine.fetchPendingStacks() }.single())
            assertEquals(id, offer.id)
            assertEquals(RideDeliveryCategory.FARMACIA, offer.category)
            // R$ 12,00 over 2,0 km gives 6.0 per km.
            assertEquals(6.0, offer.gainPerKm, 0.001)
        } finally {
            backend.shutdown()
        }
        // This binds a free port and closes it again, so nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        RadarBackendSyncManager.updateServerUrl(context, "http://localhost:$port/")
        // An unreachable server gives an empty list instead of an error.
        assertTrue(runBlocking { RadarDecisionEngine.fetchPendingStacks() }.isEmpty())
    }

    @Test
    fun aBeachStreetIsNoPharmacy() {
        assertEquals(RideDeliveryCategory.FARMACIA, OfferCategoryClassifier.classify(restaurantOrTitle = "Raia Centro"))
        // "Praia" contains the letters of "raia", but the address does not make the offer a
        // pharmacy.
        assertEquals(RideDeliveryCategory.RESTAURANTE, OfferCategoryClassifier.classify("", "iFood", "Cantina Bella", "Av. da Praia, 100"))
    }

    @Test
    fun aScanCountFromAnotherDayStartsAgain() {
        SubscriptionManager.initialize(context)
        // Stores a count of 3 stamped with a past day.
        context.getSharedPreferences(SubscriptionManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("daily_scan_day", "2000-01-01").putInt("daily_scans_used", 3).commit()
        // The old day's count is dropped, so this scan is allowed and becomes the first of the
        // day.
        assertTrue(SubscriptionManager.registerOfferScan())
        assertEquals(1, SubscriptionManager.subscriptionState.value.dailyScansUsed)
    }
}
