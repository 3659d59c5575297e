/*
 * Runs one status check of a Pix payment and mirrors its result into Compose state: APPROVED fires
 * the callback, otherwise PENDING with a toast.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun realtimePixStatusCheck(
    transactionId: String,
    statusToken: String,
    onPaymentApproved: (String, String) -> Unit,
    context: Context,
    isCheckingManual: MutableState<Boolean>,
    paymentStatus: MutableState<String>,
    statusMessage: MutableState<String>
) {
    // Set before the suspending call so the UI shows work in progress, then cleared once the call
    // returns.
    isCheckingManual.value = true
    paymentStatus.value = "PROCESSING"
    statusMessage.value = "Consultando liquidação real no servidor..."

    val statusRes = JarvisVpsApiClient.checkPixStatus(transactionId, statusToken)
    isCheckingManual.value = false

    if (statusRes.isConfirmed) {
        paymentStatus.value = "APPROVED"
        statusMessage.value = "🎉 Pagamento Confirmado com Sucesso!"
        // Pause so the approval message is seen before the callback gets the auth token and
        // activation key.
        delay(800)
        onPaymentApproved(statusRes.authToken, statusRes.activationKey)
    } else {
        paymentStatus.value = "PENDING"
        // A blank server message falls back to the default waiting text.
        statusMessage.value = statusRes.message.ifBlank {
            "Aguardando compensação do Pix..."
        }
        Toast.makeText(context, statusMessage.value, Toast.LENGTH_SHORT).show()
    }
}
