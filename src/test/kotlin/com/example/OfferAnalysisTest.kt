/*
 * Checks Jarvis's analysis paths without going through the UI. It covers turning notification text
 * into a ride verdict and spoken alert, and the cut-offs behind ACCEPT, REJECT and BATCH. It also
 * covers the financial rules shared with RideAnalysisData, the table-based traffic timing used
 * when no API key is set, and direction matching against a second offer. The last tests cover
 * referral progress and the fuel model. Spoken output is read from Robolectric's last TextToSpeech
 * instance after the test reports that engine ready, and the traffic cases use runBlocking because
 * those engines suspend.
 */
package com.example

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jarvis's offer verdict, its traffic timing, referrals, the ride financial rules and the fuel model. */
@RunWith(RobolectricTestRunner::class)
class OfferAnalysisTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standard = JarvisNeuralCockpitEngine.VoiceAlertStyle.STANDARD

    /** Robolectric's engine never reports ready by itself: the test does, as a device's engine would. */
    private fun spokenTexts(): List<String> {
        // This always takes the most recent engine instance, so it must be called after the
        // processing that spoke.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        return engine.spokenTextList
    }

    @Test
    fun notificationIsJudgedAndTheAlertSpoken() {
        TextToSpeechManager.getInstance(context).shutdown()
        // R$ 25,00 over 6,0 km is about 4.1667 per km, expected as 4.17.
        val accepted = JarvisNeuralCockpitEngine.processAndVoice(context, "iFood: nova entrega R$ 25,00 - 6,0 km", standard)
        val ride = accepted.rideData!!
        assertEquals("iFood", ride.platform)
        assertEquals("ACCEPT", ride.decision.action)
        assertEquals(4.17, ride.financials.ratePerKm, 0.001)
        // An accepted offer gets no group card, while the rejected one below does.
        assertNull(ride.viralGroupCard)
        // What was spoken is the alert text built for this ride.
        assertEquals(ride.voiceAlert.text, spokenTexts().last())
        val rejected = JarvisNeuralCockpitEngine.processAndVoice(context, "Nova corrida R$ 19,99 total 14,0 km", standard)
        assertEquals("REJECT", rejected.rideData!!.decision.action)
        // The price's ",99" is not the 99 app.
        assertEquals("Desconhecido", rejected.rideData!!.platform)
        assertNotNull(rejected.rideData!!.viralGroupCard)
        assertEquals(rejected.rideData!!.voiceAlert.text, spokenTexts().last())
        assertTrue(ride.voiceAlert.text.startsWith("Oferta recomendada: R$ 4,17"))
        // QUEUE_FLUSH means each new alert replaces anything still waiting to be spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).queueMode)
    }

    @Test
    fun cutOffsBatchAndMissingFiguresDecideTheVerdict() {
        fun judge(text: String) = JarvisNeuralCockpitEngine.processInput(text, standard)
        // R$ 1,80/km met but 16,6/h under the R$ 30/h cut-off.
        val slowHour = judge("99Food R$ 3,60 por 2,0 km").rideData!!
        assertEquals("99Food", slowHour.platform)
        // A rejection still carries a score, and 42 is the score these figures give.
        assertEquals("REJECT" to 42, slowHour.decision.action to slowHour.decision.score)
        // 4,5 km of the 9,0 km total is the pickup leg.
        val farPickup = judge("Uber R$ 15,00 coleta 4,5 km total 9,0 km").rideData!!.decision
        assertEquals("REJECT", farPickup.action)
        assertTrue(farPickup.reason.startsWith("Coleta excessiva"))
        // With the double-route wording the offer is a batch, even at R$ 9,00 over 8,0 km, which
        // is 1.125 per km.
        assertEquals("BATCH", judge("Rappi rota dupla R$ 9,00 por 8,0 km").rideData!!.decision.action)
        // Blank text, and text with a price but no distance, both leave nothing to judge.
        assertEquals("INVALID_DATA", judge("   ").status)
        assertEquals("INVALID_DATA", judge("iFood R$ 12,00 perto de você").status)
    }

    @Test
    fun rideFinancialRulesMatchTheEngine() {
        val fromEngine = RideAnalysisData.fromJarvisRide(
            JarvisNeuralCockpitEngine.processInput("iFood R$ 24,00 8,0 km", standard).rideData!!
        )
        // The same platform, price and distance given straight to the financial rules must reach
        // the engine's action.
        val direct = RideAnalysisData.processFinancials("iFood", 24.0, 8.0)
        assertEquals(fromEngine.decisionAction, direct.decisionAction)
        assertEquals("ACCEPT", direct.decisionAction)
        // For R$ 24,00 over 8,0 km, the expected net profit is R$ 20,00.
        assertEquals(20.0, direct.netProfitBrl, 0.001)
        assertTrue(direct.isFinanciallyViable())
        assertEquals("REJECT", RideAnalysisData.processFinancials("iFood", 3.6, 2.0).decisionAction)
        assertFalse(RideAnalysisData.processFinancials("iFood", 3.6, 2.0).isFinanciallyViable())
        // The batch flag turns the same losing figures into BATCH.
        assertEquals("BATCH", RideAnalysisData.processFinancials("iFood", 3.6, 2.0, isBatch = true).decisionAction)
    }

    @Test
    fun trafficTimingFallsBackToTheTableWithoutAKey() = runBlocking {
        // No key is set, so the route comes from the fallback table and not from realtime data.
        val route = JarvisGoogleRoutesTrafficEngine.calculateRouteWithTraffic(-23.5615, -46.6558, -23.5915, -46.6918)
        // Straight-line metres are turned into km and multiplied by 1.22, which gives the
        // fallback's expected road distance.
        val roadKm = LocationForegroundService.calculateHaversineMeters(-23.5615, -46.6558, -23.5915, -46.6918) / 1000.0 * 1.22
        assertFalse(route.isRealtimeGoogle)
        // The distance is rounded to one decimal place.
        assertEquals(Math.round(roadKm * 10.0) / 10.0, route.distanceKm, 1e-9)
        // The static minutes are the road km driven at 32 km/h.
        assertEquals(roadKm / 32.0 * 60.0, route.staticDurationMinutes, 1e-6)
        // The scale is one of five values, and the test does not fix which one.
        assertTrue(route.congestionScale in listOf(1.55, 1.35, 1.30, 0.95, 1.12))
        // The traffic minutes are the static minutes times that scale.
        assertEquals(route.staticDurationMinutes * route.congestionScale, route.trafficDurationMinutes, 1e-6)
        assertTrue(route.summaryLabel.endsWith("via Telemetria de Tráfego Jarvis."))

        val withTraffic = JarvisNeuralCockpitEngine.processInputWithTraffic("iFood Restaurante Sabor R$ 25,00 6,0 km", standard)
        // The alert text and the decision score shown are the traffic-adjusted ones.
        val score = withTraffic.rideData!!.trafficAdjustedScore!!
        assertEquals(score.helmetVoiceAlert, withTraffic.rideData!!.voiceAlert.text)
        assertEquals(score.finalScore, withTraffic.rideData!!.decision.score)
        // A traffic action that is not approved forces REJECT. An approved one leaves the action
        // unchecked here.
        if (!score.recommendedAction.isApproved) assertEquals("REJECT", withTraffic.rideData!!.decision.action)
    }

    @Test
    fun secondOfferHeadingTheOtherWayIsRejected() = runBlocking {
        val northbound = ScreenPoolOffer(
            appName = "99Food", packageName = "com.didiglobal.driver", restaurantName = "Padaria Central",
            value = 12.0, distanceKm = 4.0, pickupLat = -23.5620, pickupLng = -46.6560,
            dropoffLat = -23.5200, dropoffLng = -46.6560
        )
        // The main trip runs south at a fixed longitude, while the second offer's drop-off lies
        // north of its pickup, so the two head opposite ways.
        val score = JarvisGoogleRoutesTrafficEngine.evaluateOfferWithTrafficRoutes(
            "iFood: Cantina", "iFood", 20.0, -23.5615, -46.6558, -23.6000, -46.6558,
            "Cantina Roma", "Rua Augusta", secondaryOffer = northbound
        )
        assertEquals(JarvisTrafficAction.REJECT_ANGULAR_DIVERGENCE, score.recommendedAction)
        assertFalse(score.angularResult!!.isCompatibleAngularly)
    }

    @Test
    fun referralTextAdvancesTheFiveReferralGoal() {
        // The fields are separated by pipes: three confirmed toward a goal of five.
        val three = JarvisNeuralCockpitEngine.processInput("REFERRAL Piloto: Rafael | Confirmados: 3 | AmigoPago: Joao").referralData!!
        assertEquals(3, three.confirmedReferrals)
        // The bar has one filled block per confirmed referral, out of five blocks.
        assertEquals("[▓▓▓░░]", three.progressBar)
        assertTrue(three.messageText.contains("3/5. Falta só 2"))
        assertFalse(three.isAnnualVipUnlocked)
        // Seven confirmed referrals go past the goal and unlock the annual VIP.
        assertTrue(JarvisNeuralCockpitEngine.processInput("EMBAIXADOR Confirmados: 7").referralData!!.isAnnualVipUnlocked)
    }

    @Test
    fun rainModeLowersKmPerLiterAndRaisesTripCost() {
        val fuel = FuelManager(FuelManager.HONDA_CG_160)
        // This model's urban figure is 41 km/L, and 10 km costs R$ 1,44.
        assertEquals(41.0, fuel.calculateUrbanConsumptionKmPerLiter(), 1e-9)
        assertEquals(1.44, fuel.calculateFuelCost(10.0), 1e-9)
        fuel.setRainMode(true)
        // Rain mode lowers the figure to 33.6 km/L, so the same 10 km costs more.
        assertEquals(33.6, fuel.calculateUrbanConsumptionKmPerLiter(), 1e-9)
        assertEquals(1.75, fuel.calculateFuelCost(10.0), 1e-9)
        // R$ 1,75 over 10 km is 0.175 per km, expected here as 0.18.
        assertEquals(0.18, fuel.calculateCostPerKm(), 1e-9)
        // The exported config carries both the rain flag and the rain-adjusted figure.
        val config = fuel.toFuelConfig()
        assertTrue(config.isRainModeActive)
        assertEquals(33.6, config.kmPerLiter, 1e-9)
        fuel.setFuelPricePerLiter(0.0)
        // A zero price is not kept and reads back as 1.0.
        assertEquals(1.0, fuel.fuelPricePerLiter.value, 1e-9)
        // Looking up a model by name returns that model's own base urban figure.
        assertEquals(38.0, FuelManager.findModelByNameOrId("XRE 300").baseUrbanConsumptionKmPerL, 1e-9)
    }
}
