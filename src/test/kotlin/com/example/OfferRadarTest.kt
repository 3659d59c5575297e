package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.backend.BackendReplacement
import com.example.radar.data.RadarRoomDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Radar tab: scan, list, decision, announcement, accept into the shift, quota and cache. */
@RunWith(RobolectricTestRunner::class)
class OfferRadarTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var backend: BackendReplacement

    @Before
    fun signIn() {
        backend = BackendReplacement().start()
        RadarBackendSyncManager.updateServerUrl(rule.activity, backend.url)
        rule.onNodeWithText("E-mail").performTextInput("radar@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    @After
    fun stop() = backend.shutdown()

    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** The scan runs on the main looper, which waitUntil alone does not drain under Robolectric. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Scans and waits for the scan's last toast. */
    private fun scan(expectedToast: String) {
        ShadowToast.reset()
        rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == expectedToast }
    }

    private fun cachedRows(where: String = "1"): Int =
        RadarRoomDatabase.getDatabase(rule.activity).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM cached_offers WHERE $where").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun scanListsTheQueuedStackWithItsDecisionAnnouncesItAndAddsNoDuplicate() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        scan("1 novas entregas sincronizadas dos apps!")
        // The newest offer shows twice: as the live intercepted offer and in the list.
        assertTrue(exists("🧠 ACEITAR 97% · iFood: R$ 18,50 em 3,2 km", substring = true))
        assertTrue(exists("🍽️ Restaurante"))
        assertTrue(exists("🗣️ Nova oferta iFood, Pizzaria Centro", substring = true))
        val shown = rule.onAllNodesWithText("iFood · Pizzaria Centro").fetchSemanticsNodes().size

        scan("Radar Real ativo: aguardando novas ofertas dos apps parceiros.")
        assertEquals(shown, rule.onAllNodesWithText("iFood · Pizzaria Centro").fetchSemanticsNodes().size)
        rule.onNodeWithText("Ofertas varridas nesta sessão: 1").assertExists()
    }

    @Test
    fun acceptingAddsTheTripToTheShiftTheCloudLogAndTheServer() {
        val id = backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        scan("1 novas entregas sincronizadas dos apps!")
        rule.onNodeWithText("ACEITAR").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("R$ 18,50 · 1 corrida(s) · 3,2 km", substring = true).assertExists()
        assertEquals(1, StartupShiftStorage.loadTodayShift(rule.activity).tripsCount)
        waitFor { backend.received("/api/offers/decision").isNotEmpty() && cachedRows("simulationStatus = 'ACCEPTED'") == 1 }
        assertEquals("ACCEPTED", backend.received("/api/offers/decision").single().get("action").asString)
        assertTrue(backend.pendingOffers().isEmpty())
        assertEquals(1, cachedRows("id = '$id' AND simulationStatus = 'ACCEPTED'"))

        rule.onNodeWithText("Finanças").performClick()
        waitFor { exists("iFood · Pizzaria Centro · R$ 18,50", substring = true) }
    }

    @Test
    fun offersOutsideTheFilterAreHiddenAndARefusalReachesTheServer() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        // R$ 1,50/km: below the rider's R$ 4,50/km, so it is left out of the list.
        backend.queueOffer("Sushi Yama", value = 9.0, distanceKm = 6.0, appName = "Rappi")
        scan("2 novas entregas sincronizadas dos apps!")
        rule.onNodeWithText("1 oferta(s) fora do seu filtro", substring = true).assertExists()
        rule.onNodeWithText("RECUSAR").performScrollTo().performClick()
        waitFor { backend.received("/api/offers/decision").isNotEmpty() }
        assertEquals("REJECTED", backend.received("/api/offers/decision").single().get("action").asString)
        assertTrue(!exists("iFood · Pizzaria Centro"))
    }

    @Test
    fun theFourthScanOfTheDayIsRefusedOnTheFreeTier() {
        repeat(3) { scan("Radar Real ativo: aguardando novas ofertas dos apps parceiros.") }
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        rule.onNodeWithContentDescription("Atualizar ofertas").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Limite de 3 varreduras diárias", substring = true).assertExists()
        assertEquals(3, SubscriptionManager.subscriptionState.value.dailyScansUsed)
        assertTrue(backend.received("/api/offers/decision").isEmpty())
        assertTrue(!exists("iFood · Pizzaria Centro"))
    }

    @Test
    fun clearingTheCacheEmptiesIt() {
        backend.queueOffer("Pizzaria Centro", value = 18.5, distanceKm = 3.2)
        scan("1 novas entregas sincronizadas dos apps!")
        waitFor { cachedRows() > 0 }
        rule.onNodeWithText("🗑️ Limpar cache local").performScrollTo().performClick()
        waitFor { cachedRows() == 0 }
    }
}
