/*
 * Admin login reply with a success flag, a nullable token, and defaults: tokenType Bearer,
 * expiresIn 86400, serverTime zero.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AdminLoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("adminToken") val adminToken: String? = null,
    @SerializedName("tokenType") val tokenType: String = "Bearer",
    @SerializedName("expiresIn") val expiresIn: Long = 86400,
    @SerializedName("serverTime") val serverTime: Long = 0
)
