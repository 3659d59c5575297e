/*
 * Tracks how long a remote server takes to respond and publishes rolling statistics as a
 * StateFlow. Every measurement, including the ping from testPing, goes through recordLatency,
 * which updates a ten-sample window under its own lock and then replaces the whole state snapshot
 * with a copy. setFallbackActive and resetStats overwrite that same snapshot. A latency above the
 * threshold counts as a bottleneck and turns on the local-engine fallback flag, which stays on
 * until it is cleared explicitly.
 */
package com.example.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HostingerLatencyMonitor {
    private const val TAG = "HostingerLatencyMonitor"
    const val CRITICAL_LATENCY_THRESHOLD_MS = 500L // 500 milissegundos
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _latencyState = MutableStateFlow(HostingerLatencyState())
    val latencyState: StateFlow<HostingerLatencyState> = _latencyState.asStateFlow()

    /**
     * Holds at most the ten newest latencies, oldest first; every access locks on the list itself.
     */
    private val recentLatencies = mutableListOf<Long>()

    /**
     * Registra a demora de uma resposta da VPS Hostinger.
     */
    @Synchronized
    fun recordLatency(endpoint: String, latencyMs: Long, isSuccess: Boolean) {
        synchronized(recentLatencies) {
            recentLatencies.add(latencyMs)
            // On the eleventh sample the oldest is dropped, so the average always covers the last
            // ten calls.
            if (recentLatencies.size > 10) {
                recentLatencies.removeAt(0)
            }
        }

        val currentState = _latencyState.value
        // Strictly greater: exactly 500 ms is not a bottleneck, 501 ms is.
        val isBottleneck = latencyMs > CRITICAL_LATENCY_THRESHOLD_MS
        
        val newBottleneckCount = if (isBottleneck) currentState.bottleneckCount + 1 else currentState.bottleneckCount
        val newTotalCalls = currentState.totalCallsCount + 1
        // Integer average truncated toward zero, e.g. samples 100, 200 and 601 give 300.
        val newAverage = synchronized(recentLatencies) {
            if (recentLatencies.isNotEmpty()) {
                recentLatencies.average().toLong()
            } else {
                latencyMs
            }
        }
        // A copy is published so collectors never see the list change after later calls.
        val synchronizedHistory = synchronized(recentLatencies) {
            recentLatencies.toList()
        }
        // A failure wins over any timing; otherwise 150 ms or less is fast, up to 500 ms
        // acceptable, above that critical.
        val statusMsg = if (!isSuccess) {
            "Falha de Conexão com VPS"
        } else if (latencyMs <= 150) {
            "Conexão Ultra-rápida (<150ms)"
        } else if (latencyMs <= CRITICAL_LATENCY_THRESHOLD_MS) {
            "Latência Aceitável (${latencyMs}ms)"
        } else {
            "Gargalo Crítico (${latencyMs}ms) > ${CRITICAL_LATENCY_THRESHOLD_MS}ms"
        }

        _latencyState.value = currentState.copy(
            lastLatencyMs = latencyMs,
            averageLatencyMs = newAverage,
            isBottleneckActive = isBottleneck,
            bottleneckCount = newBottleneckCount,
            totalCallsCount = newTotalCalls,
            lastEndpoint = endpoint,
            isFallbackToLocalEngineActive = isBottleneck || currentState.isFallbackToLocalEngineActive,
            statusDescription = statusMsg,
            lastUpdateTime = System.currentTimeMillis(),
            latencyHistory = synchronizedHistory
        )

        if (isBottleneck) {
            Log.w(TAG, "🚨 GARGALO DETECTADO: $endpoint demorou ${latencyMs}ms (> ${CRITICAL_LATENCY_THRESHOLD_MS}ms). Chaveando JARVIS para motor local.")
        } else {
            Log.d(TAG, "Latência Hostinger: ${latencyMs}ms em $endpoint (Média: ${newAverage}ms)")
        }
    }

    /**
     * Ativa ou desativa o redirecionamento forçado para o motor local (offline).
     */
    @Synchronized
    fun setFallbackActive(active: Boolean) {
        val state = _latencyState.value
        // Sets both flags together, so a manual switch also shows as an active bottleneck.
        _latencyState.value = state.copy(
            isFallbackToLocalEngineActive = active,
            isBottleneckActive = active
        )
    }

    /**
     * Realiza um pulso activo (Ping de teste) na Hostinger para medir e auditar a demora em tempo real.
     */
    fun testPing(context: Context, onComplete: ((Long, Boolean) -> Unit)? = null) {
        // Runs on the IO dispatcher; SupervisorJob keeps one failed ping from cancelling later
        // ones.
        scope.launch {
            val startNs = System.nanoTime()
            var isOnline = false
            try {
                val service = RetrofitClient.getApiService()
                val response = service.checkHealth()
                isOnline = response.isSuccessful
            } catch (e: Exception) {
                Log.w(TAG, "Erro no teste de ping: ${e.message}")
                isOnline = false
            }
            val endNs = System.nanoTime()
            // Measured with nanoTime and floored at 1 ms, so a very fast reply is never recorded
            // as zero.
            val durationMs = TimeUnit.NANOSECONDS.toMillis(endNs - startNs).coerceAtLeast(1L)

            recordLatency("/api/ping", durationMs, isOnline)

            // The callback runs on the main thread after the state is updated.
            withContext(Dispatchers.Main) {
                onComplete?.invoke(durationMs, isOnline)
            }
        }
    }

    /**
     * Clears the window first so the next average starts from fresh samples.
     */
    @Synchronized
    fun resetStats() {
        synchronized(recentLatencies) {
            recentLatencies.clear()
        }
        _latencyState.value = HostingerLatencyState(
            statusDescription = "Estatísticas reiniciadas"
        )
    }
}
