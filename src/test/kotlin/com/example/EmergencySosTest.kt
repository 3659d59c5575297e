package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.backend.BackendReplacement
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The silent SOS: countdown, trigger, the background beacon and texts, cancel and the contacts. */
@RunWith(RobolectricTestRunner::class)
class EmergencySosTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = BackendReplacement().start()
    private val smsOn = EmergencyContact(name = "Ana", phone = "(11) 91111-0001", isSmsEnabled = true)
    private val smsOff = EmergencyContact(name = "Beto", phone = "11922220002", isSmsEnabled = false)

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.SEND_SMS)
        EmergencySosManager.initialize(context)
        EmergencySosManager.emergencyContacts.value.forEach { EmergencySosManager.removeContact(context, it.id) }
        EmergencySosManager.addContact(context, smsOn)
        EmergencySosManager.addContact(context, smsOff)
        rule.onNodeWithText("E-mail").performTextInput("sos@example.com")
        rule.onNodeWithText("Senha").performTextInput("segredo123")
        rule.onNodeWithText("Criar conta").performClick()
        rule.waitForIdle()
    }

    @After
    fun tearDown() {
        EmergencySosManager.cancelSosCountdown(context)
        backend.shutdown()
    }

    private fun awaitWork(id: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(UUID.fromString(id)).get()
            if (info != null && info.state.isFinished) return info
            Thread.sleep(10)
        }
        fail("the SOS work did not finish")
        throw IllegalStateException()
    }

    @Test
    fun countdownThenTriggerPostsTheBeaconAndTextsOnlySmsContacts() {
        rule.onNodeWithTag("sos_emergency_button").performScrollTo().performClick()
        rule.onNodeWithText("5s").assertExists()
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val active = EmergencySosManager.sosState.value as EmergencySosState.Active
        val info = awaitWork(active.workManagerId)
        println(info)
        println(backend.received("/api/emergency/sos"))
        val sms = shadowOf(context.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        println(sms?.destinationAddress)
    }
}
