/*
 * Body of the subscription token check: the stored token and this device's id or fingerprint.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TokenVerifyRequest(
    @SerializedName("token") val token: String,
    @SerializedName("deviceId") val deviceId: String
)
