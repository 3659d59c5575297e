/*
 * Server verdict on the free trial, shared by the start and status calls; detail and message carry
 * the server's explanation when the trial is refused.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TrialStatusResponse(
    @SerializedName("alreadyUsed") val alreadyUsed: Boolean = false,
    @SerializedName("isTrialActive") val isTrialActive: Boolean = false,
    @SerializedName("granted") val granted: Boolean = false,
    @SerializedName("expiresAt") val expiresAt: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("detail") val detail: String? = null
)
