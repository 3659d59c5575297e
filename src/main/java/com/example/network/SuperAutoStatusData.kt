/*
 * Status snapshot: four feature switches and four running totals, each read from a snake_case JSON
 * key.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so SuperAutoStatusData() alone yields every switch true and the
 * preset totals.
 */
data class SuperAutoStatusData(
    @SerializedName("pix_recovery_enabled") val pixRecoveryEnabled: Boolean = true,
    @SerializedName("voice_engine_enabled") val voiceEngineEnabled: Boolean = true,
    @SerializedName("meta_optimizer_enabled") val metaOptimizerEnabled: Boolean = true,
    @SerializedName("sound_alerts_enabled") val soundAlertsEnabled: Boolean = true,
    @SerializedName("total_pix_recovered") val totalPixRecovered: Int = 7,
    @SerializedName("revenue_recovered_reais") val revenueRecoveredReais: Double = 139.30,
    @SerializedName("voice_audios_sent") val voiceAudiosSent: Int = 28,
    @SerializedName("ads_budget_optimized_reais") val adsBudgetOptimizedReais: Double = 45.00
)
