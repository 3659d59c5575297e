/*
 * Robolectric UI and network tests of the admin PIN unlock, the PIN change and account deletion,
 * run against MainActivity and a local BackendReplacement server. Before each test, admin access
 * is locked, the server starts with a known PIN, the app's server setting is pointed at it and
 * onboarding is marked done; after each test, admin is locked again and the server stops. The
 * tests check the Bearer token on marketing calls, the five-tap admin prompt, the cleanup of
 * cloud, server and device data on deletion, and a refusal for an old sign-in.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.backend.BackendReplacement
import com.example.network.NetworkModule
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Admin unlock by the server's PIN, the PIN change, and account deletion from the settings section. */
@RunWith(RobolectricTestRunner::class)
class AdminAccountTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val pin = "482913"
    private lateinit var backend: BackendReplacement
    private val context: Context get() = rule.activity

    @Before
    fun start() {
        AdminSecurityManager.lockAdmin()
        // start() returns the running server, whose url and recorded requests the tests read.
        backend = BackendReplacement(adminPin = pin).start()
        // From here on, the app's own calls go to the local server.
        RadarBackendSyncManager.updateServerUrl(context, backend.url)
        OnboardingPreferencesManager.setOnboardingCompleted(context)
    }

    @After
    fun stop() {
        AdminSecurityManager.lockAdmin()
        backend.shutdown()
    }

    private fun signUp(email: String) {
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    /**
     * Each poll advances the main looper by 100 ms, so posted and delayed work runs; the wait
     * fails after 10 seconds.
     */
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * This is true when any node contains the text, even as part of a longer string.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A marketing call through the app's client; returns its HTTP code and the Authorization it carried. */
    private fun marketingCall(): Pair<Int, String?> {
        // Earlier recorded requests are drained first, each poll waiting 50 ms, so the takeRequest
        // after the call returns this call's request and not, for example, the login.
        while (backend.takeRequest(50) != null) Unit
        val code = runBlocking { NetworkModule.provideHostingerVpsApiService().getMetaInsights().code() }
        return code to backend.takeRequest()!!.getHeader("Authorization")
    }

    @Test
    fun rightPinUnlocksAndMarketingCallsCarryTheTokenUntilLocked() {
        // While locked, the call gets 401 and carries no Authorization header.
        assertEquals(401 to null, marketingCall())

        // The surrounding spaces show that the PIN is trimmed before it is checked.
        assertTrue(runBlocking { AdminSecurityManager.authenticateWithServer(context, " $pin ") })
        assertTrue(AdminSecurityManager.isAdminUnlocked.value)
        val token = AdminSecurityManager.currentToken()!!
        val (code, authorization) = marketingCall()
        assertEquals("Bearer $token", authorization)
        assertTrue("admin call refused: $code", code != 401)

        AdminSecurityManager.lockAdmin()
        // Locking drops the token, so the next call is refused again and carries no header.
        assertEquals(401 to null, marketingCall())
    }

    @Test
    fun wrongOrBlankPinStaysLocked() {
        assertFalse(runBlocking { AdminSecurityManager.authenticateWithServer(context, "000000") })
        assertFalse(runBlocking { AdminSecurityManager.authenticateWithServer(context, "   ") })
        assertFalse(AdminSecurityManager.isAdminUnlocked.value)
        assertNull(AdminSecurityManager.currentToken())
        // Only one request is recorded, the login with the wrong PIN; the blank PIN is rejected
        // without any call. The sequence ends when a poll waits 100 ms and gets nothing.
        assertEquals(listOf("/api/admin/login"), generateSequence { backend.takeRequest(100) }.map { it.path }.toList())
    }

    @Test
    fun fiveTapsOnTheTitleOpenThePromptAndTheUnlockedCockpitChangesThePin() {
        signUp("admin@example.com")
        // Four taps do not open the prompt; the fifth tap opens it.
        repeat(4) { rule.onNodeWithText("Radar Cockpit").performClick() }
        rule.onNodeWithText("🔐 Acesso administrativo").assertDoesNotExist()
        rule.onNodeWithText("Radar Cockpit").performClick()
        rule.onNodeWithText("🔐 Acesso administrativo").assertExists()

        rule.onNodeWithText("PIN de administrador").performTextInput(pin)
        rule.onNodeWithText("Desbloquear").performClick()
        idleUntil { shown("🔓 Admin") }

        rule.onNodeWithText("⚙️").performClick()
        rule.onNodeWithText("PIN atual").performScrollTo().performTextInput(pin)
        // "123" is too short and is rejected with a message, after which the field is cleared and
        // a seven-character PIN is entered.
        rule.onNodeWithText("Novo PIN (mín. 6 caracteres)").performScrollTo().performTextInput("123")
        rule.onNodeWithText("Alterar PIN").performScrollTo().performClick()
        rule.onNodeWithText("O novo PIN precisa ter pelo menos 6 caracteres.").assertExists()
        rule.onNodeWithText("Novo PIN (mín. 6 caracteres)").performScrollTo().performTextClearance()
        rule.onNodeWithText("Novo PIN (mín. 6 caracteres)").performTextInput("7654321")
        rule.onNodeWithText("Alterar PIN").performScrollTo().performClick()
        idleUntil { shown("Credencial atualizada com sucesso no servidor!") }

        rule.onNodeWithText("Bloquear").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("🔓 Admin").assertDoesNotExist()
        // After locking, the old PIN fails and the new one succeeds, which shows that the server
        // stored the change.
        assertFalse(runBlocking { AdminSecurityManager.authenticateWithServer(context, pin) })
        assertTrue(runBlocking { AdminSecurityManager.authenticateWithServer(context, "7654321") })
    }

    private fun deleteFromSettings() {
        rule.onNodeWithText("⚙️").performClick()
        rule.onNodeWithText("Excluir minha conta").performScrollTo().performClick()
        rule.onNodeWithText("Excluir definitivamente").performClick()
    }

    @Test
    fun deletingTheAccountEmptiesCloudServerAndDeviceAndReturnsToSignIn() {
        signUp("apagar@example.com")
        val user = Firebase.auth.currentUser!!
        // The ID token is read before deletion, so it can be compared with the Authorization
        // header the delete request carried.
        val idToken = runBlocking { user.getIdToken(false).await().token }
        val repo = RadarFirestoreRepository(context)
        runBlocking {
            // This seeds cloud data that deletion must remove: one profile and one delivery log.
            repo.saveProfileSettings(user.uid, 300.0, 2.0, 12.0).getOrThrow()
            repo.recordDeliveryLog(user.uid, "iFood", "Pizzaria Centro", 18.5, 3.2, false).getOrThrow()
        }
        // A record the server keeps that names the rider
        OkHttpClient().newCall(Request.Builder().url(backend.url + "api/voice/command")
            .post("""{"command":"cadastro","transcript":"novo entregador","action":"${user.email}"}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()
        // This seeds device data: an SOS contact, a voice style setting and a crash log file,
        // which the later assertions expect gone.
        EmergencySosManager.addContact(context, EmergencyContact(name = "Mãe", phone = "11999990001"))
        JarvisNeuralCockpitEngine.setVoiceStyle(JarvisNeuralCockpitEngine.VoiceAlertStyle.STANDARD, context)
        val crashLogs = File(context.filesDir, "crash_logs").apply { mkdirs(); resolve("crash_1.txt").writeText("x") }

        deleteFromSettings()
        // The test waits for both the sign-up screen and the confirmation toast, because deletion
        // finishes asynchronously.
        idleUntil { shown("Criar conta") && ShadowToast.getTextOfLatestToast()?.startsWith("Sua conta e todos os dados") == true }

        assertNull(Firebase.auth.currentUser)
        // A fresh sign-in with the old credentials must fail, showing that the auth account itself
        // is gone.
        assertTrue(runCatching { Firebase.auth.signInWithEmailAndPassword("apagar@example.com", "segredo123").result }.isFailure)
        val userDoc = FirebaseFirestore.getInstance(context.getString(R.string.firestore_database_id)).collection("users").document(user.uid)
        listOf("profiles", "deliveries").forEach { assertTrue(it, userDoc.collection(it).get().result.isEmpty) }
        // The server received exactly one delete request, carrying the user's uid.
        assertEquals(user.uid, backend.received("/api/v1/account/delete").single().get("user_id").asString)
        val sent = generateSequence { backend.takeRequest(100) }.first { it.path == "/api/v1/account/delete" }
        assertEquals("Bearer $idToken", sent.getHeader("Authorization"))
        // The voice command record that named the rider's e-mail has been removed from the server.
        assertTrue(backend.received("/api/voice/command").isEmpty())
        // Each of these preference files must be left with no entries at all.
        listOf("radar_emergency_sos_prefs", "jarvis_neural_cockpit_prefs", "radar_backend_sync_prefs", "radar_onboarding_prefs").forEach {
            assertTrue(it, context.getSharedPreferences(it, Context.MODE_PRIVATE).all.isEmpty())
        }
        assertFalse(crashLogs.exists())
    }

    @Test
    fun deletionRefusedForAnOldSignInKeepsTheAccountAndAsksToSignInAgain() {
        signUp("antigo@example.com")
        val uid = Firebase.auth.currentUser!!.uid
        // This moves the user's recorded sign-in time ten minutes back (10 * 60_000 ms), so
        // deletion is refused as needing a recent sign-in. commit() writes it synchronously,
        // before deletion starts.
        context.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE).edit()
            .putLong("signin_at_$uid", System.currentTimeMillis() - 10 * 60_000).commit()
        EmergencySosManager.addContact(context, EmergencyContact(name = "Pai", phone = "11999990002"))

        deleteFromSettings()
        idleUntil { shown("saia e entre novamente") }

        // The refusal keeps the user signed in, keeps the e-mail on screen and keeps the device
        // data, here the SOS contact.
        assertEquals(uid, Firebase.auth.currentUser?.uid)
        rule.onNodeWithText("antigo@example.com").assertExists()
        assertTrue(context.getSharedPreferences("radar_emergency_sos_prefs", Context.MODE_PRIVATE).all.isNotEmpty())
    }
}
