/*
 * Fetches the AI sales deals list from the VPS and leaves status and body checks to the caller.
 */
package com.example

import com.example.network.AiDealsResponse
import com.example.network.NetworkModule
import retrofit2.Response

internal suspend fun fetchDealsResponse(): Response<AiDealsResponse> = NetworkModule.provideHostingerVpsApiService().getAiSalesDeals()
