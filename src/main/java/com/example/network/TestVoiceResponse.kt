/*
 * Voice test result. Every field except success is nullable with a null default, so a reply
 * carrying only success still builds, and callers must null-check the rest.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TestVoiceResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("target_phone") val targetPhone: String? = null,
    @SerializedName("presence_simulation") val presenceSimulation: String? = null,
    @SerializedName("script_title") val scriptTitle: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("transcript") val transcript: String? = null,
    @SerializedName("status") val status: String? = null
)
