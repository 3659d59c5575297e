/*
 * Checks the backend once for the PIX transaction held in activeTransactionId. On confirmation it
 * stores an auth token, activates the subscription for the selected plan, vibrates, and calls
 * onPaymentSuccess; otherwise it only shows the server's message. All state lives in caller-owned
 * MutableState holders.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun checkPixStatusAndActivate(
    context: Context,
    onPaymentSuccess: () -> Unit,
    isCheckingStatus: MutableState<Boolean>,
    activeTransactionId: MutableState<String>,
    selectedPlan: MutableState<ProPlanTier>
) {
    // Observers of this flag see a check in progress only while the call runs.
    isCheckingStatus.value = true
    val statusRes = JarvisVpsApiClient.checkPixStatus(activeTransactionId.value)
    isCheckingStatus.value = false

    if (statusRes.isConfirmed) {
        // Prefers authToken and falls back to activationKey; if both are blank, no token is stored
        // but the plan is still activated.
        val tokenToSet = statusRes.authToken.ifBlank { statusRes.activationKey }
        if (tokenToSet.isNotBlank()) {
            SubscriptionManager.setAuthToken(tokenToSet)
        }

        when (selectedPlan.value) {
            ProPlanTier.SEMANAL -> SubscriptionManager.activateWeeklySubscription()
            ProPlanTier.MENSAL -> SubscriptionManager.activateMonthlySubscription()
            ProPlanTier.ANUAL -> SubscriptionManager.activateAnnualSubscription()
        }
        HapticFeedbackHelper.vibrateSuccess(context)
        Toast.makeText(context, "🎉 Pagamento confirmado!", Toast.LENGTH_LONG).show()
        onPaymentSuccess()
    } else {
        Toast.makeText(context, statusRes.message, Toast.LENGTH_SHORT).show()
    }
}
