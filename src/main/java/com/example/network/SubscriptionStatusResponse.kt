/*
 * Gson fills this status record from snake_case JSON keys; the plan type, activation key and
 * expiry are nullable and default to null.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusResponse(
    @SerializedName("customer_id") val customerId: String,
    @SerializedName("status") val status: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("plan_type") val planType: String? = null,
    @SerializedName("activation_key") val activationKey: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
