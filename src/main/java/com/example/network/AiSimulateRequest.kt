/*
 * AI simulation request body; phone keeps its default when only message is passed.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiSimulateRequest(
    @SerializedName("phone")
    val phone: String = "5511999999999",
    @SerializedName("message")
    val message: String
)
