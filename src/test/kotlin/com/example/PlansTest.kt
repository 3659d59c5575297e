/*
 * Walks MainActivity's plans screen. Each test creates an account, opens Finanças and then Ver
 * planos, and drives the trial, licence key, Pix, weekly subscription and Play Billing actions. It
 * checks the messages, toasts, requests seen by the server and SubscriptionManager's tier. By
 * default openPlans starts a backend replacement and points the sync manager at it; otherwise it
 * uses a URL the test supplies. Teardown shuts down whichever of the two servers was started. Most
 * tests expect the tier to stay FREE. Only a confirmed Pix answer from the test's own server, or
 * an unexpired saved plan, yields a paid tier.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import com.example.backend.BackendReplacement
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The plans screen, reached from the Finanças tab, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Both servers are nullable, so teardown shuts down only the ones a test actually started.
     */
    private var backend: BackendReplacement? = null
    private var paidServer: MockWebServer? = null

    @After
    fun stop() {
        backend?.shutdown()
        paidServer?.shutdown()
    }

    /**
     * The default argument is evaluated only when no URL is passed. In that case it starts a
     * backend replacement and keeps it for teardown.
     */
    private fun openPlans(serverUrl: String = BackendReplacement().start().also { backend = it }.url) {
        // The server URL is set before any screen action, so the requests that follow go to the
        // chosen server.
        RadarBackendSyncManager.updateServerUrl(rule.activity, serverUrl)
        rule.onNodeWithText("E-mail").performTextInput("plans@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.onNodeWithText("Finanças").performClick()
        rule.onNodeWithText("Ver planos").performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * This waits up to 8 s for a node whose text matches the given text exactly.
     */
    private fun waitFor(text: String) = rule.waitUntil(8_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper, its delayed tasks included, until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(8_000) {
        // idleFor advances the paused looper clock by 200 ms, so tasks posted with a delay come
        // due. Plain idle() would leave those tasks queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }
    private fun tier() = SubscriptionManager.subscriptionState.value.tier

    /** Every request the app made so far, by path. */
    private fun requestedPaths(): List<String> =
        generateSequence { backend!!.takeRequest(300) }.mapNotNull { it.requestUrl?.encodedPath }.toList()

    @Test
    fun trialRefusedByTheServerLeavesTheFreePlanAndSaysSo() {
        openPlans()
        click("Começar teste grátis")
        // The refusal appears only as a toast, which is why the test polls ShadowToast.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Este aparelho ou conta já utilizou o teste grátis de 7 dias." }
        assertEquals(SubscriptionTier.FREE, tier())
        // The current-plan line still reads Free after the refusal.
        rule.onNodeWithText("Plano atual: Plano Free · Sem plano ativo").assertExists()
    }

    @Test
    fun licenceKeyBlankIsRefusedWithoutACallAndARefusedKeyLeavesTheFreePlan() {
        openPlans()
        // This drains the requests made by sign-up and navigation, so the check below sees only
        // what the blank-key tap sent.
        requestedPaths()
        click("Ativar chave")
        rule.onNodeWithText("Digite a chave de licença recebida.").assertExists()
        assertFalse("/api/v1/subscription/activate-key" in requestedPaths())

        // The key is typed with a trailing space, and the refusal message names it without that
        // space.
        type("Chave de licença", "RADAR-1234 ")
        click("Ativar chave")
        waitFor("Chave de licença RADAR-1234 recusada: não há licença ativa para ela.")
        assertEquals(SubscriptionTier.FREE, tier())
        click("Verificar licença")
        waitFor("O servidor não confirmou nenhuma licença ativa.")
        assertEquals(SubscriptionTier.FREE, tier())
    }

    @Test
    fun pixChargeStaysPendingAndActivatesNothing() {
        openPlans()
        click("Gerar Pix recorrente")
        rule.onNodeWithText("Preencha nome, CPF e telefone do pagador.").assertExists()

        type("Nome do pagador", "Ana Souza")
        type("CPF", "123.456")
        type("Telefone (WhatsApp)", "(11) 98765-4321")
        click("Gerar Pix recorrente")
        waitFor("Dados do pagador inválidos: informe nome, CPF com 11 dígitos e telefone com DDD.")
        type("CPF", ".789-01")
        click("Gerar Pix recorrente")
        waitFor("Verificar pagamento")
        // The earlier payer error goes once a retry succeeds.
        assertTrue(rule.onAllNodesWithText("Dados do pagador inválidos", substring = true).fetchSemanticsNodes().isEmpty())
        click("Verificar pagamento")
        // Checking the payment reports it as pending, and neither the tier nor the active flag
        // changes.
        waitFor("PENDING: Pix pay_1 de R$ 25,00 (PRO_WEEKLY) aguardando pagamento.")
        assertEquals(SubscriptionTier.FREE, tier())
        assertFalse(SubscriptionManager.subscriptionState.value.isActive)
    }

    @Test
    fun paidPixAnswerSetByTheTestActivatesTheMatchingTier() {
        // The paid answer comes from this test's own server; the backend replacement never gives one.
        paidServer = MockWebServer().apply {
            // Requests to the recurrent-Pix path get a created charge. Every other path gets a
            // confirmed payment with an auth token.
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                    if (request.path!!.startsWith("/api/v1/pix/recurrent")) {
                        """{"success":true,"paymentId":"pay_77","statusToken":"st","pixCopiaECola":"000201PAGO"}"""
                    } else {
                        """{"isConfirmed":true,"status":"RECEIVED","authToken":"tok_paid","message":"Pago"}"""
                    }
                )
            }
            start()
        }
        openPlans(paidServer!!.url("/").toString())
        // Choosing the R$ 99,90 plan is expected to lead to PRO_MONTHLY once payment is confirmed.
        click("R$ 99,90")
        type("Nome do pagador", "Ana Souza")
        type("CPF", "12345678901")
        type("Telefone (WhatsApp)", "11987654321")
        click("Gerar Pix recorrente")
        waitFor("Verificar pagamento")
        click("Verificar pagamento")
        idleUntil { tier() == SubscriptionTier.PRO_MONTHLY }
        // The token from the confirmation answer is stored as the rider's auth token.
        assertEquals("tok_paid", SubscriptionManager.getAuthToken())
    }

    @Test
    fun weeklySubscriptionIsCreatedPending() {
        openPlans()
        click("Criar assinatura semanal")
        // The weekly subscription is created as PENDING with a R$ 10,00 split, and the tier stays
        // FREE.
        waitFor("Assinatura Semanal (R$ 25,00) criada! Split Líder: R$ 10,00 · Status: PENDING")
        assertEquals(SubscriptionTier.FREE, tier())
    }

    @Test
    fun playBillingWithoutAStoreSellsAndRestoresNothing() {
        openPlans()
        click("Assinar · Mensal")
        waitFor("Plano 'radar_pro_mensal' ainda não publicado no Google Play Console para este app.")
        click("Restaurar compras")
        waitFor("Nenhuma assinatura ativa encontrada nesta conta Google.")
        assertEquals(SubscriptionTier.FREE, tier())
    }

    @Test
    fun webhookCheckSendsTheRidersTokenNotTheCustomerId() {
        openPlans()
        // The rider's token is set and earlier requests are drained before the deprecated webhook
        // call is made.
        SubscriptionManager.setAuthToken("tok_rider")
        requestedPaths()
        @Suppress("DEPRECATION")
        AsaasFinancialEngine.processWebhookEvent(rule.activity, "PAYMENT_RECEIVED", "cus_123", 25.0)
        val sent = mutableListOf<String>()
        idleUntil {
            // Requests are drained with a short 10 ms wait on each poll, and the bodies of the
            // verify-token calls are collected.
            generateSequence { backend!!.takeRequest(10) }
                .filter { it.requestUrl?.encodedPath == "/api/v1/subscription/verify-token" }
                .forEach { sent += it.body.readUtf8() }
            sent.isNotEmpty()
        }
        // Every verify-token body must carry the rider's token, not the customer id passed to the
        // webhook.
        assertTrue(sent.all { it.contains("\"token\":\"tok_rider\"") })
    }

    @Test
    fun savedPlanCountsOnlyUntilItsExpiry() {
        SubscriptionManager.initialize(rule.activity)
        // A null expiry parses to 0. The two timestamp formats used here, one with a space and one
        // with T…Z, parse to the same instant.
        assertEquals(0L, SubscriptionManager.parseExpiryToMs(null))
        assertEquals(
            SubscriptionManager.parseExpiryToMs("2030-01-02 03:04:05"),
            SubscriptionManager.parseExpiryToMs("2030-01-02T03:04:05Z")
        )
        // This writes a saved paid tier whose expiry is already past. Loading it falls back to
        // FREE.
        SubscriptionManager.prefs.edit().putString("sub_tier", "PRO_ANNUAL")
            .putLong("sub_expiry_ms", SubscriptionManager.parseExpiryToMs("2020-01-01 00:00:00")).commit()
        SubscriptionManager.loadSavedState()
        assertEquals(SubscriptionTier.FREE, tier())
        // The same tier with a far-future expiry loads as PRO_ANNUAL.
        SubscriptionManager.prefs.edit().putLong("sub_expiry_ms", SubscriptionManager.parseExpiryToMs("2099-01-01 00:00:00")).commit()
        SubscriptionManager.loadSavedState()
        assertEquals(SubscriptionTier.PRO_ANNUAL, tier())
        // SubscriptionManager is shared state, so the tier is reset to FREE for later tests.
        SubscriptionManager.resetToFree()
    }
}
