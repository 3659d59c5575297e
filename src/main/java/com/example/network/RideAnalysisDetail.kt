/*
 * Analysis nested in the ride reply; every field is optional, so a JSON key that is absent stays
 * null.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class RideAnalysisDetail(
    @SerializedName("decision") val decision: String? = null,
    @SerializedName("voice_alert") val voiceAlert: String? = null,
    @SerializedName("reasoning") val reasoning: String? = null,
    @SerializedName("haptic_pattern") val hapticPattern: String? = null
)
