/*
 * Sends a fixed, simulated accepted-offer decision to the server. It times the request from the
 * caller's start instant and records the latency under the decision endpoint. Then, on the main
 * thread, it resets the running flag and writes the log entry, the summary and a toast. Failures
 * follow the same path with isSuccess false.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.network.HostingerLatencyMonitor
import com.example.network.OfferDecisionRequest
import com.example.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendOfferDecisionTest(
    startNs: Long,
    context: Context,
    isRunningDecisionTest: MutableState<Boolean>,
    logs: androidx.compose.runtime.snapshots.SnapshotStateList<DiagnosticLogEntry>,
    testResultSummary: MutableState<String>
) {
    var latencyMs: Long
    var isSuccess: Boolean = false
    var resultDetails: String = ""
    var statusCode: Int = 0

    try {
        val apiService = RetrofitClient.getApiService()
        // The offer id embeds the current epoch milliseconds, so repeated test sends get distinct
        // ids. All other fields are constant sample values.
        val testReq = OfferDecisionRequest(
            offerId = "sim_${System.currentTimeMillis()}",
            action = "ACCEPTED",
            platform = "iFood Entregas",
            description = "Simulação VPS",
            distanceKm = 4.80,
            payAmount = 23.5,
            payPerKm = 4.90,
            sourceScreen = "Painel Diagnóstico"
        )
        val response = apiService.sendOfferDecision(testReq)
        statusCode = response.code()
        isSuccess = response.isSuccessful
        resultDetails = if (isSuccess) {
            "HTTP $statusCode - Decisão gravada na VPS"
        } else {
            "HTTP $statusCode - Erro ao gravar decisão"
        }
    } catch (e: Exception) {
        // After an exception, statusCode stays 0. The log status line depends only on isSuccess,
        // so it shows the failure label rather than that code.
        resultDetails = "Falha no Envio: ${e.javaClass.simpleName}: ${e.message}"
        isSuccess = false
    }
    val finalEndNs = System.nanoTime()
    latencyMs = ((finalEndNs - startNs) / 1000000L).coerceAtLeast(1L)

    // Failed attempts are recorded too, with isSuccess false, so the monitor sees their elapsed
    // time as well.
    HostingerLatencyMonitor.recordLatency("/api/offers/decision", latencyMs, isSuccess)

    // Compose state and the Toast are touched only inside the main dispatcher. The running flag is
    // cleared first, so the test can be started again whatever the outcome.
    withContext(Dispatchers.Main) {
        isRunningDecisionTest.value = false
        addLog(
            logs,
            "VPS HOSTINGER",
            "Envio de Corrida",
            "POST /api/offers/decision",
            if (isSuccess) "HTTP $statusCode OK" else "FALHA / TIMEOUT",
            latencyMs,
            isSuccess,
            resultDetails
        )
        testResultSummary.value = "📦 Decisão enviada para VPS em ${latencyMs}ms: $resultDetails"
        Toast.makeText(context, "Decisão de corrida: $resultDetails", Toast.LENGTH_SHORT).show()
    }
}
