/*
 * Times every HTTP call passing through an OkHttp chain, reports each duration to the shared
 * latency monitor, and raises a fallback alert when a call takes longer than thresholdMs. An alert
 * goes to a process-wide LiveData in the companion object, to the monitor's fallback flag, and to
 * two optional listeners, one per instance and one global. The failure path applies the same rule
 * and then rethrows, so callers see unchanged errors and responses.
 */
package com.example.network

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor de latência síncrono.
 * Calcula a latência total de cada chamada e, se exceder o limite (padrão 500ms),
 * dispara um alerta no LiveData e invoca o ImmediateFallbackListener global e local.
 */
open class LatencyInterceptor(
    val thresholdMs: Long = DEFAULT_THRESHOLD_MS,
    private val fallbackListener: ImmediateFallbackListener? = null
) : Interceptor {

    companion object {
        const val TAG = "LatencyInterceptor"
        const val DEFAULT_THRESHOLD_MS = 500L

        // LiveData global para notificar sobre lentidão
        private val _latencyAlertLiveData = MutableLiveData<LatencyFallbackMetadata?>()
        /**
         * Static, so every interceptor instance posts to the same stream; nullable because
         * clearAlert posts null.
         */
        val latencyAlertLiveData: LiveData<LatencyFallbackMetadata?> = _latencyAlertLiveData
        val latencyExceededLiveData: LiveData<LatencyFallbackMetadata?> = latencyAlertLiveData // Alias

        // Listener global opcional configurável
        @Volatile
        var globalFallbackListener: ImmediateFallbackListener? = null

        /**
         * postValue works from any thread; if an alert and a clear are both posted before the main
         * thread runs, observers see only the later value.
         */
        fun clearAlert() {
            _latencyAlertLiveData.postValue(null)
        }
    }

    /**
     * Construtor secundário para permitir interceptação usando lambdas/funções diretas do Kotlin.
     */
    constructor(
        thresholdMs: Long = DEFAULT_THRESHOLD_MS,
        onFallbackLambda: ((LatencyFallbackMetadata) -> Unit)?
    ) : this(
        thresholdMs,
        onFallbackLambda?.let { lambda ->
            ImmediateFallbackListener { metadata -> lambda(metadata) }
        }
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // encodedPath excludes host and query, so "/x?page=2" is recorded as "/x", while path
        // parameters stay in, making each customer's status path a separate key.
        val endpoint = request.url.encodedPath
        val httpMethod = request.method

        val startTimeNanos = System.nanoTime()
        var response: Response
        var isSuccess = false

        try {
            // proceed returns once response headers arrive and the caller reads the body later, so
            // download time is not counted.
            response = chain.proceed(request)
            // isSuccessful means a 2xx code; a fast 404 is recorded as a failure but raises no
            // alert.
            isSuccess = response.isSuccessful
        } catch (e: Throwable) {
            val endTimeNanos = System.nanoTime()
            // Truncates to whole milliseconds and floors at 1, so a 0.4 ms failure records as 1
            // ms, never 0.
            val durationMs = TimeUnit.NANOSECONDS.toMillis(endTimeNanos - startTimeNanos).coerceAtLeast(1L)
            
            // Registra a latência mesmo sob timeout/falha de rede no monitor global
            HostingerLatencyMonitor.recordLatency(endpoint, durationMs, false)
            
            // The comparison is strict: with the default 500 ms threshold, 500 ms passes and 501
            // ms alerts.
            if (durationMs > thresholdMs) {
                Log.w(
                    TAG,
                    "🚨 [LATÊNCIA EXCEDIDA > ${thresholdMs}ms] $httpMethod '$endpoint' " +
                    "levou ${durationMs}ms! Acionando fallback local imediato."
                )
                
                val metadata = LatencyFallbackMetadata(
                    endpoint = endpoint,
                    httpMethod = httpMethod,
                    latencyMs = durationMs,
                    thresholdMs = thresholdMs,
                    isSuccess = false
                )
                _latencyAlertLiveData.postValue(metadata)
                // This interceptor only ever sets the flag to true; a later fast call does not
                // clear it here.
                HostingerLatencyMonitor.setFallbackActive(true)
                
                try {
                    // Both listeners share one try block, so an exception from the instance
                    // listener means the global one is not called and the error is only logged.
                    fallbackListener?.onImmediateFallbackTriggered(metadata)
                    globalFallbackListener?.onImmediateFallbackTriggered(metadata)
                } catch (callbackErr: Exception) {
                    Log.e(TAG, "Erro ao invocar ImmediateFallbackListener: ${callbackErr.message}")
                }
            } else {
                Log.i(
                    TAG,
                    "✓ $httpMethod '$endpoint' respondido em ${durationMs}ms."
                )
            }
            // Rethrowing the original Throwable keeps its type, so cancellations and network
            // errors reach the caller unchanged after being recorded.
            throw e // Reencaminha o erro
        }

        val endTimeNanos = System.nanoTime()
        val durationMs = TimeUnit.NANOSECONDS.toMillis(endTimeNanos - startTimeNanos).coerceAtLeast(1L)

        // Registra a latência no monitor global
        HostingerLatencyMonitor.recordLatency(endpoint, durationMs, isSuccess)

        if (durationMs > thresholdMs) {
            Log.w(
                TAG,
                "🚨 [LATÊNCIA EXCEDIDA > ${thresholdMs}ms] $httpMethod '$endpoint' " +
                "levou ${durationMs}ms! Acionando fallback local imediato."
            )

            val metadata = LatencyFallbackMetadata(
                endpoint = endpoint,
                httpMethod = httpMethod,
                latencyMs = durationMs,
                thresholdMs = thresholdMs,
                isSuccess = isSuccess
            )

            // 1. Postar atualização no LiveData
            _latencyAlertLiveData.postValue(metadata)

            // 2. Ativar modo fallback
            HostingerLatencyMonitor.setFallbackActive(true)

            // 3. Notificar listeners imediatos
            try {
                // Listeners run synchronously on this network thread after timing stops, so their
                // work is not measured but does delay the returned response.
                fallbackListener?.onImmediateFallbackTriggered(metadata)
                globalFallbackListener?.onImmediateFallbackTriggered(metadata)
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao invocar ImmediateFallbackListener: ${e.message}")
            }
        } else {
            Log.i(
                TAG,
                "✓ $httpMethod '$endpoint' respondido em ${durationMs}ms."
            )
        }

        return response
    }
}
