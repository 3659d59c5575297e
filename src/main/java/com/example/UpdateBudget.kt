/*
 * Sends a new daily budget to the API, then gives a tap vibration and a toast; a refused or failed
 * request shows an error toast instead.
 */
package com.example

import android.content.Context
import android.widget.Toast

import com.example.network.NetworkModule
import com.example.network.MetaBudgetApiRequest

import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun updateBudget(newBudget: Double, context: Context) {
    try {
        val apiService = NetworkModule.provideHostingerVpsApiService()
        val request = MetaBudgetApiRequest(newBudget)
        val response = apiService.updateMetaBudget(request)
        if (!response.isSuccessful) {
            Toast.makeText(context, "Falha ao salvar o orçamento (HTTP ${response.code()}).", Toast.LENGTH_SHORT).show()
            return
        }
        HapticFeedbackHelper.vibrateTap(context)
        // Locale.GERMANY gives a decimal comma, so 12.5 shows as 12,50.
        Toast.makeText(context, "Orçamento diário: R$ ${String.format(Locale.GERMANY, "%.2f", newBudget)}/dia", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erro ao salvar o orçamento: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
