/*
 * Keeps what was read aloud about an offer: its key figures, the verdict and the exact spoken
 * text.
 */
package com.example

data class SpokenOfferSummary(
    val appName: String,
    val restaurant: String,
    val value: Double,
    val distanceKm: Double,
    val profitPerKm: Double,
    val isGoodDeal: Boolean,
    val fullSpeechText: String,
    val timestamp: Long = System.currentTimeMillis()
)
