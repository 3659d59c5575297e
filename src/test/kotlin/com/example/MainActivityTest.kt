/*
 * Drives the real MainActivity with Compose test rules under Robolectric. Each test fills the
 * sign-in form by its field labels and then checks which screen's texts appear. createAccount is
 * the shared way in, and three of the four tests sign up through it. The goal test waits on text
 * instead of only idling, because the profile loads and saves some time later. The night test
 * moves the rule's clock forward so the activity's periodic theme check runs.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: sign-in, the cockpit, the night toggle and sign-out. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Registers a new account with a fixed password and waits until the screen settles. Each test
     * passes its own e-mail.
     */
    private fun createAccount(email: String) {
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    @Test
    fun createAccountOpensCockpitAndSignOutReturns() {
        createAccount("rider@example.com")
        // The signed-in e-mail and the Finanças tab are both expected once the cockpit is open.
        rule.onNodeWithText("rider@example.com").assertIsDisplayed()
        rule.onNodeWithText("Finanças").assertIsDisplayed()

        rule.onNodeWithText("Sair").performClick()
        rule.waitForIdle()
        // Sign-out is proven when the sign-in form's Criar conta button is shown again.
        rule.onNodeWithText("Criar conta").assertIsDisplayed()
    }

    @Test
    fun goalProfileIsSavedToTheCloudAndShown() {
        createAccount("goal@example.com")
        rule.onNodeWithText("Finanças").performClick()
        // The empty-goal message shows that the stored profile has finished loading, so the field
        // can now be overwritten.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Nenhuma meta salva ainda.").fetchSemanticsNodes().isNotEmpty() }
        // The field is cleared first, so 350 replaces its current value instead of being added to
        // it.
        rule.onNodeWithText("Meta diária (R$)").performTextClearance()
        rule.onNodeWithText("Meta diária (R$)").performTextInput("350")
        rule.onNodeWithText("Salvar na nuvem").performScrollTo().performClick()
        // The typed 350 comes back in reais with a comma decimal, but only once the save has
        // finished.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Meta diária: R$ 350,00").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Filtros sincronizados na nuvem").assertExists()
    }

    @Test
    fun emptyFieldIsRefused() {
        // Pressing Entrar with both fields blank shows the validation message and does not sign
        // in.
        rule.onNodeWithText("Entrar").performClick()
        rule.onNodeWithText("Preencha e-mail e senha.").assertIsDisplayed()
    }

    @Test
    fun nightToggleIsStoredAndApplied() {
        // Day mode is stored first, so the toggle below starts from a known state.
        ThemePreferencesManager.setNightMode(rule.activity, false)
        // The cockpit reads the theme when it starts; after 18:00 the default schedule starts it at night.
        rule.activityRule.scenario.recreate()
        createAccount("night@example.com")
        // The activity started before the mode was stored (in the evening the automatic schedule
        // starts it at night); its 30-second check then applies the stored mode.
        rule.mainClock.advanceTimeBy(30_000)
        rule.onNodeWithText("🌙 Noite").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("☀️ Dia").assertIsDisplayed()
        // The choice is also kept in preferences as a manual dark mode, not only shown on screen.
        assertEquals(ThemeModePreference.MANUAL_DARK, ThemePreferencesManager.getThemeMode(rule.activity))
    }
}
