/*
 * Holds one finished delivery's gross value, net profit, distance and minutes, with the timestamp
 * stored as text.
 */
package com.example

data class CompletedDeliveryItem(
    val id: String,
    val restaurant: String,
    val appSource: String,
    val grossValue: Double,
    val distanceKm: Double,
    val timeMinutes: Int,
    val netProfit: Double,
    val timestamp: String
)
