/*
 * Robolectric tests of the silent SOS flow inside MainActivity. They cover the countdown, the
 * WorkManager job that posts a beacon to a BackendReplacement and texts contacts through the
 * shadow SmsManager, cancelling, the notification action and the contacts dialog.
 * EmergencySosManager is one object for the whole run, so before each test setUp cancels any SOS,
 * replaces the contacts with two known ones and signs in through the UI. Time moves by idling the
 * main looper. awaitWork polls the job until it finishes, and only then are the beacon, the texts
 * and the logs checked.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** The silent SOS from the Radar tab: countdown, beacon and texts, cancel, the notification action, contacts. */
@RunWith(RobolectricTestRunner::class)
class EmergencySosTest {
    /**
     * Launches MainActivity for each test; the sign-in in setUp goes through its screen.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started in a field initialiser, so each test instance, which JUnit creates once per test,
     * has its own server; tearDown shuts it down.
     */
    private val backend = BackendReplacement().start()
    /**
     * The SMS-enabled contact is written with punctuation, and the SMS assertions expect its
     * digits-only form; the second contact has SMS turned off.
     */
    private val smsOn = EmergencyContact(name = "Ana", phone = "(11) 91111-0001", isSmsEnabled = true)
    private val smsOff = EmergencyContact(name = "Beto", phone = "11922220002", isSmsEnabled = false)

    @Before
    fun setUp() {
        // commit writes synchronously, so the server URL is stored before anything runs, and the
        // beacon lands on this test's backend.
        context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend.url).commit()
        // Grants SEND_SMS on the shadow application so that texts can go out.
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS)
        // The manager is one object for the whole run: each test starts from Idle with two known contacts.
        EmergencySosManager.cancelSosCountdown(context)
        EmergencySosManager.emergencyContacts.value.forEach { EmergencySosManager.removeContact(context, it.id) }
        EmergencySosManager.addContact(context, smsOn)
        EmergencySosManager.addContact(context, smsOff)
        // Creates an account through the sign-in screen so that the tab with the SOS button is
        // reached.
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

    /**
     * Advances the main looper one second per pass, so each second of the countdown runs its own
     * tick; five passes carry the 5 s countdown to the trigger.
     */
    private fun idleSeconds(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /**
     * The shadow keeps the last multipart send; it is null when nothing was sent.
     */
    private fun lastSms() = shadowOf(context.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    /** WorkManager starts the worker through the main thread, so the looper runs while waiting. */
    private fun awaitWork(id: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // Up to 500 polls 10 ms apart: each poll idles the looper, reads the work's info by its
        // UUID, and returns once the state is finished, whether succeeded, failed or cancelled.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(UUID.fromString(id)).get()
            if (info != null && info.state.isFinished) return info
            Thread.sleep(10)
        }
        fail("the SOS work did not finish")
        // Kotlin sees Assert.fail as returning normally, so this throw lets the function end
        // without a WorkInfo.
        throw AssertionError()
    }

    private fun openContacts() = rule.onNodeWithTag("sos_manage_contacts_button").performScrollTo().performClick()

    @Test
    fun countdownThenTriggerSendsTheBeaconAndTextsOnlySmsContacts() {
        rule.onNodeWithTag("sos_emergency_button").performScrollTo().performClick()
        // The countdown starts at five seconds.
        rule.onNodeWithText("5s").assertExists()
        idleSeconds(5)
        // After five ticks the SOS is Active, with the WorkManager id and maps URL used below.
        rule.onNodeWithText("ALERTA SILENCIOSO DISPARADO VIA WORKMANAGER").assertExists()
        val active = EmergencySosManager.sosState.value as EmergencySosState.Active

        // The worker must succeed; its beacon carries the same worker id and maps URL, counts both
        // contacts and names the route context.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(active.workManagerId).state)
        val beacon = backend.received("/api/emergency/sos").single()
        assertEquals(active.workManagerId, beacon.get("workerId").asString)
        assertEquals(active.mapsUrl, beacon.get("mapsUrl").asString)
        assertEquals(2, beacon.get("contactsNotified").asInt)
        assertEquals("Em rota ativa", beacon.get("deliveryContext").asString)
        // Beto's SMS is off and he comes last, so the last text shows who was texted last.
        val sms = lastSms()
        // The number arrives as digits only, so "(11) 91111-0001" becomes "11911110001"; the
        // joined text parts must contain the maps link.
        assertEquals("11911110001", sms.destinationAddress)
        assertTrue(sms.parts.joinToString("").contains(active.mapsUrl))
        // The newest history entry comes first; it must be tied to the same work and marked as
        // delivered.
        val log = EmergencySosManager.historyLogs.value.first()
        assertEquals(active.workManagerId, log.workManagerId)
        assertTrue(log.networkDelivered)
        // The dispatch signal stays inside the app.
        assertEquals(context.packageName, shadowOf(context).broadcastIntents.single { it.action == EmergencySilentAlertWorker.ACTION_SOS_DISPATCHED }.`package`)

        // Resolving and restarting brings back the SOS button and stamps the log entry's resolved
        // time.
        rule.onNodeWithTag("sos_resolve_button").performScrollTo().performClick()
        rule.onNodeWithText("Reiniciar Monitoramento").performScrollTo().performClick()
        rule.onNodeWithTag("sos_emergency_button").assertExists()
        assertNotNull(EmergencySosManager.historyLogs.value.first().resolvedAtMillis)
    }

    @Test
    @Config(shadows = [RefusingCarrier::class])
    fun aRefusedTextDoesNotKeepTheNextContactsFromTheirs() {
        // The shadow refuses the first SMS contact's number; a third SMS contact added after it
        // must still be texted, so one refusal does not end the pass over the contacts.
        EmergencySosManager.addContact(context, EmergencyContact(name = "Dani", phone = "11944440004", isSmsEnabled = true))
        // Triggers with no countdown.
        EmergencySosManager.triggerSosImmediately(context)
        awaitWork((EmergencySosManager.sosState.value as EmergencySosState.Active).workManagerId)
        assertEquals("11944440004", lastSms().destinationAddress)
    }

    @Test
    fun cancelDuringTheCountdownSendsNothing() {
        rule.onNodeWithTag("sos_emergency_button").performScrollTo().performClick()
        idleSeconds(2)
        // Cancels two seconds in, then lets five more seconds pass, beyond the point where the
        // trigger would have fired.
        rule.onNodeWithTag("sos_cancel_countdown_button").performScrollTo().performClick()
        idleSeconds(5)

        // Nothing follows: the state is back to Idle, no unique SOS work exists, and there is no
        // beacon and no text.
        assertEquals(EmergencySosState.Idle, EmergencySosManager.sosState.value)
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(EmergencySilentAlertWorker.UNIQUE_WORK_NAME).get().isEmpty())
        assertTrue(backend.received("/api/emergency/sos").isEmpty())
        assertNull(lastSms())
    }

    @Test
    fun notificationSosActionTriggersAtOnce() {
        // An explicit broadcast to the receiver, as the notification's action sends it.
        context.sendBroadcast(
            Intent(context, RadarNotificationActionReceiver::class.java).setAction(RadarNotificationActionReceiver.ACTION_TRIGGER_SOS)
        )
        // Runs onReceive and whatever it posts; the state must be Active right away, with no
        // countdown.
        shadowOf(Looper.getMainLooper()).idle()
        val active = EmergencySosManager.sosState.value as EmergencySosState.Active
        awaitWork(active.workManagerId)
        // The beacon's context names the notification action as its source.
        assertEquals(
            "Disparado via Botão de Ação Rápida na Notificação",
            backend.received("/api/emergency/sos").single().get("deliveryContext").asString
        )
    }

    @Test
    fun contactWithoutPhoneIsRefusedAndContactsChangeFromTheDialog() {
        openContacts()
        rule.onNodeWithText("Nome").performScrollTo().performTextInput("Carla")
        rule.onNodeWithText("Adicionar contato").performScrollTo().performClick()
        // A name without a phone is refused with a message, and the list stays at the two
        // contacts.
        rule.onNodeWithText("Informe o nome e o telefone do contato.").assertExists()
        assertEquals(listOf("Ana", "Beto"), EmergencySosManager.emergencyContacts.value.map { it.name })

        rule.onNodeWithText("Telefone").performScrollTo().performTextInput("11933330003")
        rule.onNodeWithText("Adicionar contato").performScrollTo().performClick()
        // With a phone, the new contact is appended last.
        assertEquals("11933330003", EmergencySosManager.emergencyContacts.value.last().phone)

        // Switches per contact: WhatsApp then SMS; Beto's are the third and fourth.
        rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[3].performScrollTo().performClick()
        // Switching on the second contact's SMS updates the manager's list directly.
        assertTrue(EmergencySosManager.emergencyContacts.value[1].isSmsEnabled)
        // Removing the first row drops the first contact and keeps the other two in order.
        rule.onAllNodesWithText("Remover")[0].performScrollTo().performClick()
        assertEquals(listOf("Beto", "Carla"), EmergencySosManager.emergencyContacts.value.map { it.name })
    }

    @Test
    fun whatsAppPerContactOpensTheChatWithTheContactsNumber() {
        openContacts()
        // The first row's button starts a view intent whose phone query is the digits with 55 in
        // front, so "(11) 91111-0001" gives "5511911110001".
        rule.onAllNodesWithText("Enviar WhatsApp")[0].performScrollTo().performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("5511911110001", intent.data!!.getQueryParameter("phone"))
        // A local number whose area code is 55 still gets the country code.
        EmergencySosManager.sendSosViaWhatsApp(context, EmergencyContact(name = "Caio", phone = "(55) 99876-5432"))
        // The digits here are "5599876" and "5432", and 55 is still put in front, giving
        // "5555998765432"; a leading 55 is not taken as a country code already present.
        assertEquals("5555998765432", shadowOf(context).nextStartedActivity.data!!.getQueryParameter("phone"))
    }

    /** A carrier that refuses Ana's number, as one refuses an invalid number. */
    @Implements(SmsManager::class)
    class RefusingCarrier : ShadowSmsManager() {
        @Implementation
        override fun sendMultipartTextMessage(destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?, sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
            require(destinationAddress != "11911110001") { "Invalid destinationAddress" }
            super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        }
    }
}
