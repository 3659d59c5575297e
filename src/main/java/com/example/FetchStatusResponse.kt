/*
 * Fetches the current AI sales status from the VPS and returns the response for the caller to
 * check.
 */
package com.example

import com.example.network.AiSalesStatusResponse
import com.example.network.NetworkModule
import retrofit2.Response

internal suspend fun fetchStatusResponse(): Response<AiSalesStatusResponse> = NetworkModule.provideHostingerVpsApiService().getAiSalesStatus()
