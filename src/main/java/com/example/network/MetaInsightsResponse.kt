package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * RESPOSTA DE INSIGHTS DE UMA CAMPANHA META ADS
 */
data class MetaInsightsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("campaign_id") val campaignId: String? = null,
    @SerializedName("campaign_name") val campaignName: String? = null,
    @SerializedName("status") val status: String? = "ACTIVE",
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("daily_budget_reais") val dailyBudgetReais: Double = 20.0,
    @SerializedName("target_audience") val targetAudience: String? = null,
    @SerializedName("metrics") val metrics: MetaMetricsDetail? = null,
    @SerializedName("is_live_meta_api") val isLiveMetaApi: Boolean = false
)
