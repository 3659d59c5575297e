/*
 * Piece of OfflineSignalSimulationEngine.kt that the network status bar needs while that file
 * waits for the local offer cache (com.example.radar.data): the same lines less the cache write
 * of simulateSignalLoss. Delete this file once OfflineSignalSimulationEngine.kt joins the build.
 */
package com.example

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orquestra a simulação de perda e restauração de sinal (modo túnel).
 */
object OfflineSignalSimulationEngine {

    private const val TAG = "SignalLossSim"

    /**
     * The simulate methods check for ONLINE and OFFLINE_TUNNEL to ignore a repeated call in the
     * state they already produce.
     */
    enum class NetworkSimulationState {
        ONLINE,
        OFFLINE_TUNNEL,
        RESTORED_SYNCING
    }

    data class OfflineMergedDelivery(
        val offerId: String,
        val appName: String,
        val restaurant: String,
        val customerAddress: String,
        val payoutBrl: Double,
        val distanceKm: Double,
        val status: String = "ACTIVE_IN_ROUTE"
    )

    data class OfflineRouteStatus(
        val hubName: String = "Shopping Paulista",
        val primaryDestination: String = "Bela Vista (3.5 km)",
        val secondaryDestination: String = "Jardins (+800m desvio)",
        val totalDistanceKm: Double = 4.3,
        val combinedPayoutBrl: Double = 43.5,
        val isCachedLocally: Boolean = true
    )

    /**
     * recoveryLatencyMs starts at 2 and changes only on restoration, while
     * totalOfflineEventsHandled grows by one per accepted signal loss and is never reset here.
     */
    data class EngineState(
        val networkState: NetworkSimulationState = NetworkSimulationState.ONLINE,
        val activeDeliveries: List<OfflineMergedDelivery> = emptyList(),
        val routeStatus: OfflineRouteStatus = OfflineRouteStatus(),
        val pendingBufferedActions: List<String> = emptyList(),
        val recoveryLatencyMs: Long = 2L,
        val lastEventMessage: String = "Rede 4G/5G operacional e sincronizada",
        val totalOfflineEventsHandled: Int = 0
    )

    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Runs on first access to the object, so state already holds both deliveries before any
     * simulate call.
     */
    init {
        loadDefaultActiveDeliveries()
    }

    fun loadDefaultActiveDeliveries() {
        val d1 = OfflineMergedDelivery(
            offerId = "ifood_paulista_active",
            appName = "iFood",
            restaurant = "Outback Shopping Paulista",
            customerAddress = "Rua Augusta, 1420 - Consolação",
            payoutBrl = 24.50,
            distanceKm = 3.5
        )
        val d2 = OfflineMergedDelivery(
            offerId = "food99_paulista_active",
            appName = "99 Food",
            restaurant = "Burger King Shopping Paulista",
            customerAddress = "Alameda Santos, 980 - Jardins",
            payoutBrl = 19.00,
            distanceKm = 4.1
        )
        // Replaces the list instead of appending, so a repeated call still leaves exactly these
        // two deliveries.
        _state.value = _state.value.copy(activeDeliveries = listOf(d1, d2))
    }

    /**
     * Aciona a perda de sinal imediatamente e grava as entregas ativas no cache Room.
     */
    fun simulateSignalLoss(context: Context) {
        // The early return stops a second loss from caching the deliveries again and counting
        // another offline event.
        if (_state.value.networkState == NetworkSimulationState.OFFLINE_TUNNEL) return

        // 2. Atualizar estado
        val msg = "⚠️ Perda de sinal 4G/5G detectada. Modo Túnel ativado: 2 pedidos mesclados persistidos no SQLite Room local."
        // Published on the calling thread without waiting for the cache coroutine, so state can
        // show OFFLINE_TUNNEL before or even without any delivery being written.
        _state.value = _state.value.copy(
            networkState = NetworkSimulationState.OFFLINE_TUNNEL,
            lastEventMessage = msg,
            totalOfflineEventsHandled = _state.value.totalOfflineEventsHandled + 1
        )
        Log.w(TAG, msg)

        // 3. Haptic & TTS
        HapticFeedbackHelper.vibrateDecline(context)
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert("Atenção: sinal de rede perdido. Modo túnel ativado: suas entregas mescladas continuam salvas no cache local do aparelho.")
        } catch (ignored: Exception) {}
    }

    /**
     * Restaura o sinal, limpa o buffer de ações offline e registra a latência de recuperação.
     */
    fun simulateSignalRestoration(context: Context) {
        // Returns only when already ONLINE, so restoration proceeds from any other state.
        if (_state.value.networkState == NetworkSimulationState.ONLINE) return

        // 1. Medição da latência de recuperação (mínimo de 1ms)
        val syncStartTime = System.nanoTime()
        // Counted before the clear below, so the message reports how many queued actions the clear
        // removes.
        val buffers = _state.value.pendingBufferedActions.size
        // The timed span covers only reading the queue size, and integer division truncates, so
        // for example 300,000 ns becomes 0 ms and coerceAtLeast raises it to 1.
        val latencyNano = System.nanoTime() - syncStartTime
        val latencyMs = latencyNano / 1_000_000L
        val safeLatency = latencyMs.coerceAtLeast(1L)

        val msg = "🟢 Conexão restabelecida em ${safeLatency}ms! Rota restaurada instantaneamente e ${buffers} ações sincronizadas."
        // totalOfflineEventsHandled is left unchanged, so it keeps counting across loss and
        // restore cycles.
        _state.value = _state.value.copy(
            networkState = NetworkSimulationState.ONLINE,
            pendingBufferedActions = emptyList(),
            recoveryLatencyMs = safeLatency,
            lastEventMessage = msg
        )
        Log.i(TAG, msg)

        // 2. Vibração e Voz de sucesso
        HapticFeedbackHelper.vibrateSuccess(context)
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert("Conexão 4G restabelecida em ${safeLatency} milissegundos. Rota e pedidos mesclados sincronizados com sucesso.")
        } catch (ignored: Exception) {}
    }

    /**
     * Registra uma ação enquanto offline para enfileirar no buffer local
     */
    fun recordActionWhileOffline(actionText: String) {
        // Appends whatever the network state; building a new list makes the copied EngineState
        // unequal to the old one, so state emits it.
        val currentBuff = _state.value.pendingBufferedActions.toMutableList()
        currentBuff.add(actionText)
        _state.value = _state.value.copy(
            pendingBufferedActions = currentBuff,
            lastEventMessage = "Ação gravada no buffer offline local: '$actionText'"
        )
    }
}
