/*
 * Voice test request; calling TestVoiceRequest() with no arguments sends both preset values.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TestVoiceRequest(
    @SerializedName("phone") val phone: String = "5511999999999",
    @SerializedName("script_key") val scriptKey: String = "apresentacao"
)
