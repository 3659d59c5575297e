/*
 * Switches the VPS sales AI on or off and tells the user the outcome with a toast. The network
 * call runs on the IO dispatcher. On success it hands the shared Compose states to refreshData.
 * Callers must invoke it from a coroutine, and the toasts are shown from the caller's dispatcher.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.network.AiDealModel
import com.example.network.AiSalesMetricsData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleAiSalesOnVps(context: Context, newState: Boolean, scope: CoroutineScope, isLoadingMetrics: MutableState<Boolean>, metrics: MutableState<AiSalesMetricsData>, isAiActive: MutableState<Boolean>, recentDeals: MutableState<List<AiDealModel>>) {
    try {
        // Only the request itself moves to IO, so the later toasts and state handling run back on
        // the caller's dispatcher.
        val res = withContext(Dispatchers.IO) {
            toggleAiSalesCall(newState)
        }
        // A non-2xx response falls through silently: no toast, and refreshData is not called.
        if (res.isSuccessful) {
            Toast.makeText(
                context,
                if (newState) "IA Vendedora Ligada 24h na VPS!" else "IA Pausada",
                Toast.LENGTH_SHORT
            ).show()
            refreshData(scope, isLoadingMetrics, metrics, isAiActive, recentDeals)
        }
    } catch (e: Exception) {
        // A thrown exception shows a generic error toast, and no state is changed.
        Toast.makeText(context, "Erro ao alterar IA na VPS", Toast.LENGTH_SHORT).show()
    }
}
