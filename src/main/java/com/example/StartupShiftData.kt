/*
 * Holds a day's shift totals and history; averageRatePerKm is earnings over distance, or 0.0 at
 * zero distance.
 */
package com.example

data class StartupShiftData(
    val dateKey: String = "",
    val earningsBrl: Double = 0.0,
    val tripsCount: Int = 0,
    val distanceKm: Double = 0.0,
    val onlineSeconds: Long = 0L,
    val history: List<HistoryItem> = emptyList()
) {
    val averageRatePerKm: Double
        get() = if (distanceKm > 0) earningsBrl / distanceKm else 0.0
}
