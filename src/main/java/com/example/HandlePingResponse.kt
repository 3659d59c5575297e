/*
 * Turns a ping response into sync state: any HTTP reply marks the server online and reports
 * success, and the branches differ only in message text.
 */
package com.example

import com.example.network.PingResponse

import retrofit2.Response

/**
 * Interpreta o retorno do Ping da Hostinger e atualiza o RadarBackendSyncManager.syncState.
 */
fun handlePingResponse(
    response: Response<PingResponse>,
    onResult: (success: Boolean, message: String) -> Unit
) {
    if (response.isSuccessful) {
        // A null body still counts as success, and the message then falls back to "HTTP 200 OK".
        val body = response.body()
        // Registra o sucesso da VPS no flow do gerenciador
        RadarBackendSyncManager._syncState.value = RadarBackendSyncManager._syncState.value.copy(
            isServerOnline = true,
            message = "VPS Hostinger Online: ${body?.status ?: "HTTP 200 OK"}"
        )
        onResult(true, "VPS Conectada via Retrofit (${response.code()} OK)")
    } else {
        // Servidor acessível, mas com resposta HTTP não bem-sucedida
        RadarBackendSyncManager._syncState.value = RadarBackendSyncManager._syncState.value.copy(
            isServerOnline = true,
            message = "Servidor respondeu HTTP ${response.code()}"
        )
        // A 500 reply still passes true, since this branch treats the server as reachable.
        onResult(true, "Servidor Hostinger acessível (${response.code()})")
    }
}
