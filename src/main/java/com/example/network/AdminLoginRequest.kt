/*
 * Admin login body; pin or secretKey may stay null when unused.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AdminLoginRequest(
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("secretKey") val secretKey: String? = null
)
