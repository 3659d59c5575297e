/*
 * Gson model of a campaign reply that maps snake_case JSON keys onto camelCase properties, and
 * only success is non-nullable.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Budget here is an Int in cents, unlike the Double reais values in the budget request and
 * response.
 */
data class MetaCampaignResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("campaign_id")
    val campaignId: String? = null,
    @SerializedName("campaign_name")
    val campaignName: String? = null,
    @SerializedName("daily_budget_cents")
    val dailyBudgetCents: Int? = null,
    @SerializedName("target_audience")
    val targetAudience: String? = null,
    @SerializedName("mode")
    val mode: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null
)
