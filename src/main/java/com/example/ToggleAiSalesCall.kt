/*
 * Builds a toggle request carrying the desired on or off state and returns the raw Retrofit
 * response unchecked.
 */
package com.example

import com.example.network.AiSalesToggleRequest
import com.example.network.AiSalesToggleResponse
import com.example.network.NetworkModule
import retrofit2.Response

internal suspend fun toggleAiSalesCall(newState: Boolean): Response<AiSalesToggleResponse> = NetworkModule.provideHostingerVpsApiService().toggleAiSales(
    AiSalesToggleRequest(newState)
)
