/*
 * Gson maps the AI sales metrics JSON object onto this class, binding each snake_case key through
 * SerializedName.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so Kotlin code can build a filled instance with no arguments.
 */
data class AiSalesMetricsData(
    @SerializedName("enabled")
    val enabled: Boolean = true,
    @SerializedName("total_conversations")
    val totalConversations: Int = 14,
    @SerializedName("objections_handled")
    val objectionsHandled: Int = 9,
    @SerializedName("pix_generated")
    val pixGenerated: Int = 8,
    @SerializedName("pix_paid_auto")
    val pixPaidAuto: Int = 6,
    @SerializedName("total_revenue_reais")
    val totalRevenueReais: Double = 119.40,
    @SerializedName("conversion_rate_percent")
    val conversionRatePercent: Double = 42.8
)
