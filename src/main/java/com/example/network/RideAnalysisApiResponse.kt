/*
 * Gson-mapped ride reply holding a status string, an optional fallback flag and optional analysis
 * details.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class RideAnalysisApiResponse(
    @SerializedName("status") val status: String,
    @SerializedName("fallback_mode") val fallbackMode: Boolean? = false,
    @SerializedName("analysis") val analysis: RideAnalysisDetail? = null
)
