/*
 * Loads campaign insights from the API and copies them into the Compose state holders passed in.
 * Status, budget and the live-API flag are written first, and the daily metrics only when the body
 * carries them. The loading flag is cleared last, whatever the outcome.
 */
package com.example

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule

internal suspend fun fetchInsights(
    isActive: MutableState<Boolean>,
    dailyBudget: MutableDoubleState,
    isLiveApi: MutableState<Boolean>,
    spendToday: MutableDoubleState,
    clicksToday: MutableIntState,
    impressionsToday: MutableIntState,
    cpcAverage: MutableDoubleState,
    isLoading: MutableState<Boolean>
) {
    try {
        val apiService = NetworkModule.provideHostingerVpsApiService()
        val response = apiService.getMetaInsights()
        // A failed response or an empty body leaves every state holder unchanged.
        if (response.isSuccessful && response.body() != null) {
            val data = response.body()!!
            isActive.value = data.isActive
            dailyBudget.doubleValue = data.dailyBudgetReais
            isLiveApi.value = data.isLiveMetaApi

            // When metrics is null, the daily figures keep their previous values even though
            // status and budget were just updated.
            data.metrics?.let { m ->
                spendToday.doubleValue = m.spendReais
                clicksToday.intValue = m.clicks
                impressionsToday.intValue = m.impressions
                cpcAverage.doubleValue = m.cpcReais
            }
        }
    } catch (e: Exception) {
        // Errors are ignored; the current values are kept
    } finally {
        isLoading.value = false
    }
}
