/*
 * Server verdict on a subscription token or licence key; a licence counts only when both isActive
 * and isValid are true. expiresAt is "yyyy-MM-dd HH:mm:ss" or ISO with a 'T'.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TokenVerifyResponse(
    @SerializedName("isActive") val isActive: Boolean = false,
    @SerializedName("isValid") val isValid: Boolean = false,
    @SerializedName("status") val status: String = "INACTIVE",
    @SerializedName("planType") val planType: String? = null,
    @SerializedName("activationKey") val activationKey: String? = null,
    @SerializedName("expiresAt") val expiresAt: String? = null,
    @SerializedName("customerId") val customerId: String? = null,
    @SerializedName("authToken") val authToken: String? = null,
    @SerializedName("serverSignature") val serverSignature: String? = null,
    @SerializedName("token") val token: String? = null
)
