/*
 * Holds a subscription creation reply that Gson fills through the serialized JSON names.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * The split summary, payload and message are nullable, so a reply may lack them.
 */
data class CreateSubscriptionResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("plan")
    val plan: String,
    @SerializedName("total_value")
    val totalValue: Double,
    @SerializedName("split_summary")
    val splitSummary: SplitSummaryResponse?,
    @SerializedName("asaas_payload")
    val asaasPayload: Map<String, Any?>? = null,
    @SerializedName("message")
    val message: String? = null
)
