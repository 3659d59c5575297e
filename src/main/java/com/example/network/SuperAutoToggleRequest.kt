/*
 * Request body that names one feature by string and the on/off state to set.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SuperAutoToggleRequest(
    @SerializedName("feature") val feature: String,
    @SerializedName("enabled") val enabled: Boolean
)
