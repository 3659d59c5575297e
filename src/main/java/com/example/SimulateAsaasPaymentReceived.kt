/*
 * Simulates an Asaas PAYMENT_RECEIVED webhook on the device. It records an R$ 25,00 weekly PIX
 * event for a random customer, then plays a sound and a vibration, appends a diagnostic log entry,
 * and finally publishes the result to Compose state and a toast.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Simulate Action 1: webhook PAYMENT_RECEIVED (PIX Semanal de R$ 25 pago -> PRO liberado)
fun simulateAsaasPaymentReceived(
    context: Context,
    logs: SnapshotStateList<DiagnosticLogEntry>,
    isRunningAsaasWebhook: MutableState<Boolean>,
    testResultSummary: MutableState<String>
) {
    // The suffix is drawn from 1000..9999 inclusive, giving IDs like cus_motoboy_4821, so two runs
    // can produce the same customer.
    val simulatedCustomer = "cus_motoboy_" + (1000..9999).random()
    
    // 1. Registrar notificação em AsaasWebhookSimulatorManager
    AsaasWebhookSimulatorManager.recordWebhookEvent(
        context = context,
        eventType = "PAYMENT_RECEIVED",
        customerId = simulatedCustomer,
        customerName = "Cliente Exemplo",
        customerPhone = "+55 00 00000-0001",
        paymentValue = 25.00,
        planType = "Semanal PIX (R$ 25,00) • Split 40%",
        whatsappStatus = "7 Dias PRO Ativados (Split R$ 10,00 Líder)"
    )

    // Disparo de som e haptic feedback via SaleAlertSoundManager / HapticFeedbackEngine
    try {
        // Sound and vibration failures are swallowed separately, so a failure in one never skips
        // the other or the log and state updates below.
        SaleAlertSoundManager.playSaleNotification(context)
    } catch (ignored: Exception) {}
    
    try {
        HapticFeedbackEngine.vibratePattern(context, HapticPattern.SUCCESS_DOUBLE_PULSE)
    } catch (ignored: Exception) {}

    // 2. Adicionar log no diagnóstico
    addLog(
        logs,
        "ASAAS WEBHOOK", "Pagamento Recebido PIX",
        "WEBHOOK /webhook/asaas", "200 SUCCESS", 12, true,
        "Split 40% (R$ 10,00 Líder) + 60% (R$ 15,00 PJ) -> PRO Liberado 7 dias!"
    )

    // The flag is only cleared here, and this function never sets it to true.
    isRunningAsaasWebhook.value = false
    // The split figures are fixed text: 40% and 60% of R$ 25,00 give R$ 10,00 and R$ 15,00.
    testResultSummary.value = "🎉 Webhook Asaas processado: Licença PRO de 7 dias ativada com split R$ 10 Líder / R$ 15 PJ!"
    
    Toast.makeText(context, "Asaas: Licença 7 Dias PRO Ativada via PIX!", Toast.LENGTH_SHORT).show()
}
