package com.example

import java.util.UUID

/**
 * Model representing a single simulated marketing dispatch.
 */
data class MarketingDispatchLog(
    val id: String = UUID.randomUUID().toString(),
    val timestampMillis: Long = System.currentTimeMillis(),
    val timestampFormatted: String,
    val scenarioName: String,
    val profitBrl: Double,
    val distanceKm: Double,
    val ratePerKm: Double = if (distanceKm > 0) profitBrl / distanceKm else 0.0,
    val fuelSavedBrl: Double,
    val notificationTitle: String,
    val notificationBody: String,
    val deliveryStatus: String,
    val isSuccess: Boolean = true,
    val channelId: String = "jarvis_simulated_marketing_channel"
)
