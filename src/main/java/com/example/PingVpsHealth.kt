/*
 * Sends one health-check request to the server and times it from a start instant supplied by the
 * caller. The elapsed time is recorded with the latency monitor. Then, on the main thread, it
 * clears the running flag, appends a diagnostic log entry, sets the summary text and shows a
 * toast. A failed or thrown request takes the same path with isSuccess false; a cancelled one is
 * not recorded.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.network.HostingerLatencyMonitor
import com.example.network.RetrofitClient

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkVpsPing(
    startNs: Long,
    context: Context,
    isRunningVpsPing: MutableState<Boolean>,
    logs: androidx.compose.runtime.snapshots.SnapshotStateList<DiagnosticLogEntry>,
    testResultSummary: MutableState<String>
) {
    var latencyMs: Long
    var isSuccess: Boolean = false
    var resultDetails: String = ""
    var statusCode: Int = 0

    try {
        val apiService = RetrofitClient.getApiService()
        val response = apiService.checkHealth()
        statusCode = response.code()
        isSuccess = response.isSuccessful
        resultDetails = if (isSuccess) {
            // A successful response with no body, or with no message in it, still reports "Online"
            // instead of failing.
            val serverMsg = response.body()?.message ?: "Online"
            "HTTP $statusCode - OK ($serverMsg)"
        } else {
            "HTTP $statusCode - Falha de Resposta"
        }
    } catch (e: CancellationException) {
        // A cancelled caller, such as a closed screen, is no failed ping and is not recorded.
        throw e
    } catch (e: Exception) {
        // Every other exception is caught here, so latency is still measured and the UI state is
        // still reset. The exception's class name and message become the details text.
        resultDetails = "Falha de Conexão: ${e.javaClass.simpleName}: ${e.message}"
        isSuccess = false
    }
    val finalEndNs = System.nanoTime()
    // The interval includes any time the caller spent before this call. Integer division
    // truncates, and the floor is 1 ms: 450,000 ns gives 0 and then 1, while 12,700,000 ns gives
    // 12.
    latencyMs = ((finalEndNs - startNs) / 1000000L).coerceAtLeast(1L)

    HostingerLatencyMonitor.recordLatency("/api/ping", latencyMs, isSuccess)

    withContext(Dispatchers.Main) {
        isRunningVpsPing.value = false
        addLog(
            logs,
            "VPS HOSTINGER",
            "Ping / Health Check",
            "GET /api/ping",
            if (isSuccess) "HTTP $statusCode OK" else "ERRO CONEXÃO",
            latencyMs,
            isSuccess,
            resultDetails
        )
        testResultSummary.value = "📡 Ping VPS concluído em ${latencyMs}ms: $resultDetails"
        Toast.makeText(context, "Ping VPS: ${latencyMs}ms ($resultDetails)", Toast.LENGTH_SHORT).show()
    }
}
