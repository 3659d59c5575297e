/*
 * Fetches the current AI sales status from the VPS and returns the response for the caller to
 * check.
 */
package com.example

import com.example.network.AiSalesStatusResponse
import com.example.network.ApiClient
import retrofit2.Response

internal suspend fun fetchStatusResponse(): Response<AiSalesStatusResponse> = ApiClient.vpsApi.getAiSalesStatus()
