/*
 * Pings the remote radar backend's health endpoint through Retrofit, using the server URL held in
 * the sync manager's shared state, and reports the result to the callback on the main thread. Any
 * HTTP reply marks that shared state online (handlePingResponse); a thrown exception marks it
 * offline and records the error.
 */
package com.example

import android.util.Log
import com.example.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Testar conectividade ativa com o servidor de radar remoto via Retrofit
 */
suspend fun testServerConnection(onResult: (Boolean, String) -> Unit) {
    try {
        val apiService = RetrofitClient.getApiService(RadarBackendSyncManager._syncState.value.serverUrl)
        val response = apiService.checkHealth()
        
        withContext(Dispatchers.Main) {
            handlePingResponse(response) { _, _ -> }
            // Success needs an HTTP 2xx response and a body whose status is exactly "online"; a
            // null body falls to failure.
            if (response.isSuccessful && response.body()?.status == "online") {
                onResult(true, "Sincronizado com a VPS na Hostinger! (Latência ${response.body()?.vpsProvider})")
            } else {
                onResult(false, response.body()?.influxdbMessage ?: "Falha na resposta da VPS")
            }
        }
    } catch (e: Exception) {
        Log.w("RadarBackendSyncManager", "Falha no ping Retrofit: ${e.message}")
        // The state update and callback both run on the main thread.
        withContext(Dispatchers.Main) {
            RadarBackendSyncManager._syncState.value = RadarBackendSyncManager._syncState.value.copy(
                isServerOnline = false,
                lastError = "Falha: ${e.message}"
            )
            onResult(false, e.localizedMessage ?: "Sem resposta da VPS Hostinger")
        }
    }
}
