/*
 * Generic envelope that Gson maps from JSON, carrying a success flag, a message and an optional
 * typed payload.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T? = null,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
)
