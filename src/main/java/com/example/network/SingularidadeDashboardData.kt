/*
 * Today's revenue, ad spend, profit, ROAS and CPA figures against the daily and annual targets,
 * mapped from JSON by Gson.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson can use, and
 * keys missing from the JSON keep these values.
 */
data class SingularidadeDashboardData(
    @SerializedName("target_daily") val targetDaily: Double = 8333.33,
    @SerializedName("target_annual") val targetAnnual: Double = 3000000.0,
    @SerializedName("today_gross_revenue") val todayGrossRevenue: Double = 8840.0,
    @SerializedName("today_ad_spend") val todayAdSpend: Double = 2120.0,
    @SerializedName("today_net_profit") val todayNetProfit: Double = 6625.5,
    @SerializedName("today_roas") val todayRoas: Double = 4.17,
    @SerializedName("today_cpa") val todayCpa: Double = 9.14,
    @SerializedName("status_goal") val statusGoal: String = "META_DIARIA_BATIDA",
    @SerializedName("completion_pct") val completionPct: Double = 100.0,
    @SerializedName("active_agents_count") val activeAgentsCount: Int = 10
)
