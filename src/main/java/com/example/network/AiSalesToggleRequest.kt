/*
 * Request body whose only JSON field, enabled, carries the requested on-off state.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiSalesToggleRequest(
    @SerializedName("enabled")
    val enabled: Boolean
)
