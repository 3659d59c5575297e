/*
 * Simulation reply; simulation and message default to null, so either may be absent.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiSimulateResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("simulation")
    val simulation: AiSimulateResult? = null,
    @SerializedName("message")
    val message: String? = null
)
