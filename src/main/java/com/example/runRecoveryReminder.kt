/*
 * Asks the server, on the IO dispatcher, to fire a Pix recovery reminder, then writes a success
 * message to the shared feedback state and refreshes the status. An HTTP error is reported with its
 * code and no refresh; any exception instead yields a local-simulation message.
 */
package com.example

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule
import com.example.network.TriggerRecoveryRequest
import com.example.network.SuperAutoStatusData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runRecoveryReminder(
    actionFeedback: MutableState<String>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusData: MutableState<SuperAutoStatusData>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            NetworkModule.provideHostingerVpsApiService().triggerPixRecovery(TriggerRecoveryRequest())
        }
        if (!response.isSuccessful) {
            actionFeedback.value = "Falha ao disparar o lembrete (HTTP ${response.code()})."
            return
        }
        actionFeedback.value = "Lembrete anti-abandono disparado no WhatsApp com sucesso!"
        // The refresh runs only after a successful call, and it reuses the caller's scope and the
        // caller's loading and status states.
        refreshStatus(coroutineScope, isLoading, statusData)
    } catch (e: Exception) {
        // An exception thrown synchronously by refreshStatus also lands here, replacing the
        // success text just written.
        actionFeedback.value = "Simulação local: lembrete de 15m enviado."
    }
}
