/*
 * Runs the app's network side under Robolectric against a BackendReplacement server, with @After
 * shutting the server down and locking the admin session after each test. One test stores the
 * server's address in preferences before `RadarBackendSyncManager.initialize` and checks that
 * three different clients all reach it. Another queues two events while nothing listens, then
 * starts the server on that same port and flushes the queue. A third sets an admin session token
 * and checks which request carries it.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.backend.BackendReplacement
import com.example.network.NetworkModule
import com.example.network.OfferDecisionRequest
import com.example.network.RetrofitClient
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server setting, the app's clients and the offline queue, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BackendSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var backend: BackendReplacement? = null

    /**
     * Runs after every test. `backend` stays null if a test fails before starting a server.
     * `lockAdmin` clears the token that adminTokenGoesOnlyOnAdminPaths sets, so it cannot leak
     * into later tests.
     */
    @After
    fun stop() {
        backend?.shutdown()
        AdminSecurityManager.lockAdmin()
    }

    @Test
    fun everyClientReachesTheStoredAddress() {
        backend = BackendReplacement().start()
        context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_server_url", backend!!.url).commit()
        RadarBackendSyncManager.initialize(context)
        runBlocking {
            assertEquals("online", NetworkModule.provideApiService().pingServer().body()?.get("status"))
            assertEquals("online", NetworkModule.provideHostingerVpsApiService().getHealth().body()?.status)
            val decision = OfferDecisionRequest("o1", "ACCEPTED", "iFood", "Pizza", 3.0, 12.0, 4.0, "Radar")
            assertTrue(RetrofitClient.getApiService().sendOfferDecision(decision).body()!!.success)
        }
        // `single()` fails on zero or on two recorded decisions, so this also checks that the
        // decision was sent exactly once.
        assertEquals("o1", backend!!.received("/api/offers/decision").single().get("offerId").asString)
    }

    @Test
    fun eventsQueuedWhileTheServerIsDownAreSentWhenItAnswers() {
        // Port 0 makes the OS pick a free port. The socket is closed right away, so the port is
        // known but nothing listens on it until the server starts there.
        val port = ServerSocket(0).use { it.localPort }
        RadarBackendSyncManager.updateServerUrl(context, "http://localhost:$port/")
        RadarBackendSyncManager.sendOfferDecision(context, "o2", "Rappi", "Sushi", 20.0, 5.0, 4.0, "DECLINED", "Teste")
        RadarBackendSyncManager.sendVoiceCommandEvent(context, "ACCEPT", "aceitar", "OFFER_ACCEPTED")
        // With nothing listening, processing the queue leaves the server marked offline. The
        // assertions further down show that both events stay queued.
        runBlocking { RadarBackendSyncManager.processPendingQueue(context) }
        assertFalse(RadarBackendSyncManager.syncState.value.isServerOnline)

        // Starting on the same port means the stored URL now reaches the server without calling
        // `updateServerUrl` again.
        backend = BackendReplacement().start(port)
        runBlocking { flushPendingQueue(context) }
        assertEquals("o2", backend!!.received("/api/offers/decision").single().get("offerId").asString)
        assertEquals("ACCEPT", backend!!.received("/api/voice/command").single().get("command").asString)
        assertTrue(RadarBackendSyncManager.syncState.value.isServerOnline)
    }

    @Test
    fun adminTokenGoesOnlyOnAdminPaths() {
        backend = BackendReplacement().start()
        RadarBackendSyncManager.updateServerUrl(context, backend!!.url)
        // the token a successful admin login would leave in the session
        AdminSecurityManager::class.java.getDeclaredField("sessionToken").apply { isAccessible = true }.set(null, "adm-1")
        runBlocking {
            NetworkModule.provideHostingerVpsApiService().getMetaInsights()
            NetworkModule.provideApiService().pingServer()
        }
        // `takeRequest` hands back requests in arrival order. The first is the insights call on an
        // admin path and carries the bearer token. The second is the ping and carries no
        // Authorization header.
        assertEquals("Bearer adm-1", backend!!.takeRequest()!!.getHeader("Authorization"))
        assertNull(backend!!.takeRequest()!!.getHeader("Authorization"))
    }
}
