/*
 * Asks the server to start a seven-day trial, then signals success or refusal with a vibration and
 * a long toast, and dismisses only on success.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun startSevenDayTrialAndNotify(
    context: Context,
    isStartingTrial: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    val res = SubscriptionManager.startSevenDayTrialWithServer(context)
    isStartingTrial.value = false
    if (res.isSuccess) {
        val successMsg = res.getOrThrow()
        HapticFeedbackHelper.vibrateSuccess(context)
        Toast.makeText(context, successMsg, Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        HapticFeedbackHelper.vibrateDecline(context)
        // A failure that carries no exception message falls back to this fixed text.
        Toast.makeText(context, res.exceptionOrNull()?.message ?: "Teste grátis já utilizado neste aparelho.", Toast.LENGTH_LONG).show()
    }
}
