/*
 * Holds one offer: addresses, payout, distance, time and rate per km, plus chaining bonus and
 * surge fields that default to off.
 */
package com.example

import androidx.compose.ui.graphics.Color

data class StartupOffer(
    val id: String,
    val appName: String,
    val appColor: Color,
    val restaurant: String,
    val pickupAddress: String,
    val destinationAddress: String,
    val payout: Double,
    val distanceKm: Double,
    val estimatedMinutes: Int,
    val ratePerKm: Double,
    val isChained: Boolean = false,
    val chainedBonus: Double = 0.0,
    val surgeActive: Boolean = false
)
