/*
 * Carries a campaign's spend, impressions, clicks, cost per click, click rate and downloads
 * started, read from the JSON keys named in each annotation.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaMetricsDetail(
    @SerializedName("spend_reais") val spendReais: Double = 0.0,
    @SerializedName("impressions") val impressions: Int = 0,
    @SerializedName("clicks") val clicks: Int = 0,
    @SerializedName("cpc_reais") val cpcReais: Double = 0.0,
    @SerializedName("ctr_percent") val ctrPercent: Double = 0.0,
    @SerializedName("downloads_started") val downloadsStarted: Int = 0
)
