/*
 * Sends this device's FCM token, model and a build-derived user id to the backend whose URL is
 * held in the current sync state. A 2xx reply updates the sync message, while any other HTTP
 * status sends a shortened token as a telemetry event instead. The optional callback runs on the
 * main thread, getting true for any HTTP reply and false only when an exception is thrown.
 */
package com.example

import com.example.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registra o token FCM do dispositivo atual na VPS Hostinger remota.
 */
suspend fun registerDeviceFcmToken(
    token: String,
    context: android.content.Context,
    onResult: ((Boolean) -> Unit)? = null
) {
    try {
        // The URL is read once per call, so later serverUrl changes don't affect a registration
        // already running.
        val selectedUrl = RadarBackendSyncManager._syncState.value.serverUrl
        val service = RetrofitClient.getApiService(selectedUrl)

        val deviceModel = android.os.Build.MODEL
        // For example, a Build.ID of "ABC123" gives "driver_ABC123".
        val userId = "driver_${android.os.Build.ID}"

        val request = com.example.network.FcmTokenRegisterRequest(
            token = token,
            deviceId = deviceModel,
            driverId = userId
        )

        val response = service.registerFcmToken(request)
        if (response.isSuccessful) {
            android.util.Log.i("RadarBackendSyncManager", "Token FCM registrado com sucesso na VPS Hostinger.")
            RadarBackendSyncManager._syncState.value = RadarBackendSyncManager._syncState.value.copy(
                message = "Token FCM registrado na Hostinger"
            )
            // Callbacks run on Dispatchers.Main so the caller can update UI from them.
            withContext(Dispatchers.Main) {
                onResult?.invoke(true)
            }
        } else {
            // A VPS recusou o registro: o token é enviado como evento de telemetria.
            android.util.Log.w("RadarBackendSyncManager", "VPS respondeu ${response.code()} ao registrar token FCM. Registrando fallback de telemetria.")
            // Only the first 24 characters plus "..." are sent, so a 150-char token becomes 27
            // characters.
            RadarBackendSyncManager.sendVoiceCommandEvent(
                context,
                "FCM_TOKEN_REGISTERED",
                "${token.take(24)}...",
                "DEVICE_TOKEN_SYNCED"
            )
            withContext(Dispatchers.Main) {
                onResult?.invoke(true)
            }
        }
    } catch (e: Exception) {
        android.util.Log.w("RadarBackendSyncManager", "Erro ao registrar token FCM na VPS: ${e.message}")
        withContext(Dispatchers.Main) {
            onResult?.invoke(false)
        }
    }
}
