/*
 * Sends the current prompt text, with a fixed number string, to the VPS simulation endpoint and
 * returns the unchecked Retrofit response.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.network.AiSimulateRequest
import com.example.network.AiSimulateResponse
import com.example.network.NetworkModule
import retrofit2.Response

internal suspend fun simulateAiNegotiationCall(simPrompt: MutableState<String>): Response<AiSimulateResponse> = NetworkModule.provideHostingerVpsApiService().simulateAiNegotiation(
    AiSimulateRequest("5511999999999", simPrompt.value)
)
