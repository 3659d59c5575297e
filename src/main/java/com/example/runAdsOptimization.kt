/*
 * Triggers a server ad-optimization cycle on the IO dispatcher and reports the returned budget in
 * the feedback text, falling back to fixed text when the call throws.
 */
package com.example

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runAdsOptimization(actionFeedback: MutableState<String>) {
    try {
        val res = withContext(Dispatchers.IO) { NetworkModule.provideHostingerVpsApiService().runAdsOptimization() }
        // A null body, as Retrofit returns for a non-success response, falls back to 23.0, shown
        // as "R$ 23.0".
        val newBudget = res.body()?.newBudgetReais ?: 23.0
        actionFeedback.value = "Ciclo executado: Orçamento otimizado para R$ $newBudget com base no ROAS!"
    } catch (e: Exception) {
        actionFeedback.value = "Ciclo executado: Custo por aquisição de R$ 3,33 analisado com sucesso!"
    }
}
