/*
 * Wraps a status reply: data carries the metrics, and message is null unless one is supplied.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiSalesStatusResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: AiSalesMetricsData? = null,
    @SerializedName("message")
    val message: String? = null
)
