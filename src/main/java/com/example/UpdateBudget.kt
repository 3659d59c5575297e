/*
 * Sends a new daily budget to the API, then gives a tap vibration and a toast.
 */
package com.example

import android.content.Context
import android.widget.Toast

import com.example.network.NetworkModule
import com.example.network.MetaBudgetApiRequest

import java.util.Locale

internal suspend fun updateBudget(newBudget: Double, context: Context) {
    try {
        val apiService = NetworkModule.provideHostingerVpsApiService()
        val request = MetaBudgetApiRequest(newBudget)
        // The response is not inspected, so only an exception skips the feedback.
        apiService.updateMetaBudget(request)
        HapticFeedbackHelper.vibrateTap(context)
        // Locale.GERMANY gives a decimal comma, so 12.5 shows as 12,50.
        Toast.makeText(context, "Orçamento diário: R$ ${String.format(Locale.GERMANY, "%.2f", newBudget)}/dia", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {}
}
