/*
 * Toggle reply that echoes the feature name and its resulting enabled state, plus a success flag.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SuperAutoToggleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("feature") val feature: String,
    @SerializedName("enabled") val enabled: Boolean
)
