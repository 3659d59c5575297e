/*
 * Exercises the Marketing section of the Finanças tab against a local backend replacement started
 * with an admin PIN. It covers organic posts, the campaign budget, AI sales, Pix reminders, the
 * agent cycle and the case where admin is still locked. openMarketing points the sync manager at
 * that backend, can unlock admin with the same PIN, then creates an account and opens Finanças.
 * Checks wait for shown text while stepping the main looper, because the section's results arrive
 * after server calls. After each test, admin is locked again and the backend is shut down.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.backend.BackendReplacement
import com.example.network.AiDealModel
import com.google.gson.Gson
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Marketing section of the Finanças tab against the backend replacement, admin unlocked by PIN. */
@RunWith(RobolectricTestRunner::class)
class MarketingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The server is built and started together with the test instance, so each test gets its own.
     * The PIN here must match the one openMarketing unlocks with.
     */
    private val backend = BackendReplacement(adminPin = "482916").start()

    @After
    fun stop() {
        // Relocking keeps an unlock from one test out of the next one. The test that never unlocks
        // depends on this.
        AdminSecurityManager.lockAdmin()
        backend.shutdown()
    }

    private fun openMarketing(unlock: Boolean = true) {
        // The URL is set before unlocking, so the PIN check goes to this backend.
        RadarBackendSyncManager.updateServerUrl(rule.activity, backend.url)
        // runBlocking waits for the server's answer. The test fails here if the PIN is refused.
        if (unlock) assertTrue(runBlocking { AdminSecurityManager.authenticateWithServer(rule.activity, "482916") })
        OnboardingPreferencesManager.setOnboardingCompleted(rule.activity)
        rule.onNodeWithText("E-mail").performTextInput("marketing@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.onNodeWithText("Finanças").performClick()
        rule.waitForIdle()
    }

    /**
     * Each helper scrolls to the node first, because the section's controls can sit below the
     * visible part of the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickTag(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    /** Runs the main looper until a text holding this part is shown. */
    private fun waitFor(part: String) = rule.waitUntil(8_000) {
        // idleFor also moves the looper clock 100 ms on each poll, so delayed work can run.
        // Polling gives up after 8 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun organicPostIsBuiltForTheChosenChannelListedAsLatestPublishedAndItsKeywordAnswersInDm() {
        openMarketing()
        clickTag("btn_channel_instagram")
        // An upper-case extension with a trailing space is still taken as a video, and the draft
        // becomes a Reels post.
        rule.onNodeWithTag("input_meta_organic_media_url").performScrollTo().performTextInput("https://cdn.example/clip.MP4 ")
        clickTag("btn_generate_meta_organic_post")
        // The new post is draft number one, with the MOTO call to action.
        waitFor("#1 • RASCUNHO • CTA 'MOTO'")
        rule.onNodeWithText("no Instagram", substring = true).assertExists()
        rule.onNodeWithText("Reels a partir de video https://cdn.example/clip.MP4", substring = true).assertExists()
        // Before publishing, the single draft counts as queued and nothing counts as published.
        waitFor("Publicados: 0 • Na Fila: 1")

        // Instagram is not linked yet: the publish is refused with the reason, then accepted after discovery.
        clickTag("btn_publish_meta_organic_post")
        waitFor("Instagram Business não conectado")
        clickTag("btn_discover_meta_ig")
        waitFor("IG Business OK")
        clickTag("btn_publish_meta_organic_post")
        waitFor("#1 • PUBLICADO")
        waitFor("Publicados: 1 • Na Fila: 0")

        // A simulated comment with the keyword gets the direct-message reply and raises the
        // DM/comment counter to one.
        clickTag("btn_test_meta_organic_comment")
        waitFor("Direct DM: Fala parceiro!")
        waitFor("DMs/Comentários: 1")
    }

    @Test
    fun campaignResumesAndANewBudgetIsReadBackWhileANonPositiveOneIsRefused() {
        openMarketing()
        // The campaign starts paused on the backend.
        waitFor("Campanha PAUSADA")
        click("Retomar campanha")
        waitFor("Campanha ATIVA")

        type("Novo orçamento diário (R$)", "0")
        click("Salvar orçamento")
        // Zero is refused with a message, and the budget shown stays at the backend's R$ 20,00.
        rule.onNodeWithText("Informe um orçamento maior que zero.").assertExists()
        rule.onNodeWithText("Orçamento diário: R$ 20,00").assertExists()

        // A comma decimal is accepted: 35,5 is read as 35.5 and shown back as R$ 35,50.
        type("Novo orçamento diário (R$)", "35,5")
        click("Salvar orçamento")
        waitFor("Orçamento diário: R$ 35,50")
    }

    @Test
    fun aiSalesAnswersTheObjectionOnlyWhenOnAndAYesBecomesAPendingPixDeal() {
        openMarketing()
        waitFor("IA desligada")
        type("Mensagem do cliente", "Tá caro demais")
        click("Simular negociação")
        // While the AI is off, the simulation only describes how the AI would answer.
        waitFor("A IA responderia de forma persuasiva")

        clickTag("switch_ai_sales")
        waitFor("IA ligada 24h")
        click("Simular negociação")
        // The same price objection now gets a classified reply. The counters then show one
        // conversation and one objection.
        waitFor("Resposta da IA (OBJECAO_PRECO): Entendo o receio com o valor")
        waitFor("Conversas: 1 · Objeções: 1 · Pix gerados: 0")

        // The text is replaced, not typed, so the new message does not join the earlier one.
        rule.onNodeWithText("Mensagem do cliente").performScrollTo().performTextReplacement("quero, manda o pix")
        click("Simular negociação")
        waitFor("Resposta da IA (GERAR_PIX)")
        // A yes becomes a pending Pix deal of R$ 25,00 and counts as one closed deal.
        waitFor("Cliente 9999 · PIX_PENDENTE · R$ 25,00")
        rule.onNodeWithText("Negócios fechados: 1").assertExists()

        // A deal whose reply leaves out value and closer keeps the model's defaults.
        val deal = Gson().fromJson("""{"phone":"1","name":"A","status":"PIX_PENDENTE","timestamp":"t"}""", AiDealModel::class.java)
        assertEquals(19.90 to "IA Autônoma (Sem intervenção)", deal.valueReais to deal.closedBy)
    }

    @Test
    fun recoveryReminderFailsWithNoPendingPixAndIsCountedOnceADealWaits() {
        openMarketing()
        waitFor("Lembretes Pix: 0")
        click("Disparar lembrete Pix")
        // With no pending Pix deal, the backend answers HTTP 409 and the section shows the
        // failure.
        waitFor("Falha ao disparar o lembrete (HTTP 409).")

        clickTag("switch_ai_sales")
        waitFor("IA ligada 24h")
        type("Mensagem do cliente", "quero")
        click("Simular negociação")
        // An accepting message creates a pending deal, so the next reminder has something to act
        // on.
        waitFor("Negócios fechados: 1")
        click("Disparar lembrete Pix")
        waitFor("Lembrete anti-abandono disparado")
        waitFor("Lembretes Pix: 1")

        click("Otimizar anúncios")
        // The optimize action shows the budget value that came back for the campaign.
        waitFor("Orçamento otimizado para R$ 24.0")
    }

    @Test
    fun cycleRunFillsTheSingularidadeDashboard() {
        openMarketing()
        // The dashboard stays empty until a cycle runs.
        waitFor("Painel sem dados: rode um ciclo.")
        click("Rodar ciclo dos 10 agentes")
        waitFor("Alvo diário: R$ 8333,33")
        rule.onNodeWithText("EM_PROGRESSO", substring = true).assertExists()
        // Besides filling the dashboard, the run is confirmed by a toast.
        assertEquals("Ciclo dos 10 Agentes disparado com sucesso!", ShadowToast.getTextOfLatestToast())
        click("Ver Roteiros")
        // The scripts view lists exactly three hooks.
        rule.onAllNodesWithText("Gancho:", substring = true).assertCountEquals(3)
    }

    @Test
    fun withoutAdminUnlockTheServerAnswers401AndTheCardSaysToAuthenticate() {
        openMarketing(unlock = false)
        clickTag("btn_generate_meta_organic_post")
        // The toast is polled instead of on-screen text, because this refusal is only shown as a
        // toast.
        rule.waitUntil(8_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowToast.getTextOfLatestToast() == "Autentique como Admin na VPS para gerar posts."
        }
        // The refused generation adds nothing, and every counter stays at zero.
        rule.onNodeWithText("Publicados: 0 • Na Fila: 0 • DMs/Comentários: 0").assertExists()
    }
}
