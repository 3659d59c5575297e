/*
 * Holds the app's server setting and what is known of that server. initialize reads the address
 * from SharedPreferences radar_backend_sync_prefs / pref_server_url (the key the WebSocket engine
 * and the SOS worker read) and hands it to NetworkModule and ApiClient, so every client of the
 * app talks to the same server; updateServerUrl stores a new address and hands it on the same
 * way. Offer decisions and voice events are first queued in the same preferences and then sent,
 * oldest first, through RetrofitClient; an event leaves the queue only when the server accepts
 * it, so whatever could not be sent while the server was down goes out on the next
 * processPendingQueue once it answers.
 */
package com.example

import android.content.Context
import android.util.Log
import com.example.network.ApiClient
import com.example.network.NetworkModule
import com.example.network.OfferDecisionRequest
import com.example.network.RetrofitClient
import com.example.network.VoiceCommandRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * serverUrl is blank until initialize has read the setting.
 */
data class RadarBackendSyncState(
    val serverUrl: String = "",
    val isServerOnline: Boolean = false,
    val message: String = "Servidor ainda não verificado",
    val lastError: String? = null
)

/**
 * One queued event: the endpoint kind and the request body as it will be sent.
 */
private data class PendingSyncEvent(val type: String, val payload: JsonObject)

object RadarBackendSyncManager {
    private const val TAG = "RadarBackendSyncManager"
    private const val PREFS_NAME = "radar_backend_sync_prefs"
    private const val KEY_SERVER_URL = "pref_server_url"
    private const val KEY_PENDING_QUEUE = "pref_pending_queue"
    private const val TYPE_OFFER_DECISION = "OFFER_DECISION"
    private const val TYPE_VOICE_COMMAND = "VOICE_COMMAND"

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One queue pass at a time, so no event is sent twice by passes that overlap.
    private val queueMutex = Mutex()

    val _syncState = MutableStateFlow(RadarBackendSyncState())
    val syncState: StateFlow<RadarBackendSyncState> = _syncState.asStateFlow()

    fun initialize(context: Context) {
        val url = prefs(context).getString(KEY_SERVER_URL, null) ?: ApiClient.BASE_URL
        applyServerUrl(url)
    }

    /**
     * Grava o novo endereço do servidor e aponta todos os clientes para ele.
     */
    fun updateServerUrl(context: Context, newUrl: String) {
        val url = newUrl.trim()
        prefs(context).edit().putString(KEY_SERVER_URL, url).apply()
        applyServerUrl(url)
    }

    private fun applyServerUrl(url: String) {
        NetworkModule.updateBaseUrl(url)
        ApiClient.updateBaseUrl(url)
        _syncState.value = _syncState.value.copy(serverUrl = url)
    }

    fun sendOfferDecision(
        context: Context,
        offerId: String,
        appName: String,
        restaurant: String,
        valueCents: Double,
        distanceKm: Double,
        gainPerKm: Double,
        action: String,
        brainSource: String,
        reasoning: String = "",
        waypoints: String = ""
    ) {
        val request = OfferDecisionRequest(
            offerId = offerId,
            action = action,
            platform = appName,
            description = restaurant,
            distanceKm = distanceKm,
            payAmount = valueCents,
            payPerKm = gainPerKm,
            sourceScreen = brainSource,
            reasoning = reasoning,
            waypoints = waypoints
        )
        enqueue(context, PendingSyncEvent(TYPE_OFFER_DECISION, gson.toJsonTree(request).asJsonObject))
    }

    fun sendVoiceCommandEvent(context: Context, command: String, transcript: String, action: String) {
        val request = VoiceCommandRequest(command, transcript, action)
        enqueue(context, PendingSyncEvent(TYPE_VOICE_COMMAND, gson.toJsonTree(request).asJsonObject))
    }

    private fun enqueue(context: Context, event: PendingSyncEvent) {
        synchronized(this) {
            writeQueue(context, readQueue(context) + event)
        }
        scope.launch { processPendingQueue(context) }
    }

    /**
     * Envia os eventos da fila, do mais antigo ao mais novo, e para no primeiro que o servidor não
     * aceitar; esse e os seguintes ficam para a próxima passagem.
     */
    suspend fun processPendingQueue(context: Context): Unit = queueMutex.withLock {
        var sentCount = 0
        while (true) {
            val event = synchronized(this) { readQueue(context).firstOrNull() } ?: break
            val failure = try {
                val service = RetrofitClient.getApiService()
                val response = when (event.type) {
                    TYPE_OFFER_DECISION -> service.sendOfferDecision(gson.fromJson(event.payload, OfferDecisionRequest::class.java))
                    else -> service.sendVoiceCommand(gson.fromJson(event.payload, VoiceCommandRequest::class.java))
                }
                if (response.isSuccessful) null else "HTTP ${response.code()}"
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            if (failure != null) {
                Log.w(TAG, "Evento ${event.type} mantido na fila: $failure")
                _syncState.value = _syncState.value.copy(
                    isServerOnline = false,
                    lastError = "Falha: $failure"
                )
                return@withLock
            }
            // Only this pass removes events and new ones are appended at the end, so the head is
            // still the event just sent.
            synchronized(this) { writeQueue(context, readQueue(context).drop(1)) }
            sentCount++
        }
        if (sentCount > 0) {
            _syncState.value = _syncState.value.copy(
                isServerOnline = true,
                message = "$sentCount evento(s) sincronizado(s) com o servidor",
                lastError = null
            )
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readQueue(context: Context): List<PendingSyncEvent> {
        val json = prefs(context).getString(KEY_PENDING_QUEUE, null) ?: return emptyList()
        return gson.fromJson(json, Array<PendingSyncEvent>::class.java).toList()
    }

    private fun writeQueue(context: Context, queue: List<PendingSyncEvent>) {
        prefs(context).edit().putString(KEY_PENDING_QUEUE, gson.toJson(queue)).commit()
    }
}
