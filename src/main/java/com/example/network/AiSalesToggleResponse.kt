/*
 * Toggle reply reporting success and the enabled state echoed in the JSON.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiSalesToggleResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("enabled")
    val enabled: Boolean
)
