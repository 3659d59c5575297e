/*
 * Simulates an Asaas PAYMENT_OVERDUE webhook. It records an overdue R$ 25,00 event, appends a
 * failed diagnostic log entry, then writes the summary state and shows a toast. Unlike the
 * received simulation, it plays no sound or vibration and touches no running flag.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Simulate Action 2: webhook PAYMENT_OVERDUE (Bloqueio imediato por inadimplência)
fun simulateAsaasPaymentOverdue(
    context: Context,
    logs: SnapshotStateList<DiagnosticLogEntry>,
    testResultSummary: MutableState<String>
) {
    // The ID is fixed, so every run records the same customer.
    val simulatedCustomer = "cus_motoboy_overdue"
    
    // Registrar event overdue no hub de webhook
    AsaasWebhookSimulatorManager.recordWebhookEvent(
        context = context,
        eventType = "PAYMENT_OVERDUE",
        customerId = simulatedCustomer,
        customerName = "Condutor Inadimplente",
        customerPhone = "+55 00 00000-0002",
        paymentValue = 25.00,
        planType = "Semanal PIX (R$ 25,00)",
        whatsappStatus = "Acesso PRO Bloqueado"
    )
    
    // Registrar log
    addLog(
        logs,
        "ASAAS WEBHOOK", "Pagamento Vencido",
        "WEBHOOK /webhook/asaas", "PAYMENT_OVERDUE", 8, false,
        "Acesso PRO bloqueado imediatamente. Plano revertido para FREE restrito."
    )
    
    // This overwrites any earlier summary, including a success message from the received
    // simulation.
    testResultSummary.value = "⚠️ Webhook Asaas: Acesso PRO bloqueado por vencimento (PAYMENT_OVERDUE)."
    Toast.makeText(context, "Asaas: Acesso PRO Bloqueado (PAYMENT_OVERDUE)", Toast.LENGTH_SHORT).show()
}
