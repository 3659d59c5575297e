/*
 * Gson request body for createSubscription, written with snake_case JSON keys. Callers must supply
 * only customerId and nextDueDate, and every other field falls back to its default.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class CreateSubscriptionRequest(
    @SerializedName("customer_id") val customerId: String,
    @SerializedName("leader_wallet_id") val leaderWalletId: String = "wal_general_praca_sp_01",
    @SerializedName("next_due_date") val nextDueDate: String,
    @SerializedName("value") val value: Double = 25.0,
    @SerializedName("cycle") val cycle: String = "WEEKLY",
    @SerializedName("billing_type") val billingType: String = "PIX",
    @SerializedName("customer_phone") val customerPhone: String? = null
)
