/*
 * Immutable traffic-aware drive estimate between two points, from the Google Routes API or the
 * local time-of-day table: road distance, drive time without and with traffic, the delay, the
 * congestion ratio and level, the weight it gives an offer, its source and a summary line.
 */
package com.example

data class GoogleTrafficRouteResult(
    val originLat: Double,
    val originLng: Double,
    val destinationLat: Double,
    val destinationLng: Double,
    val distanceKm: Double,
    val staticDurationMinutes: Double,
    val trafficDurationMinutes: Double,
    val trafficDelayMinutes: Double,
    val congestionScale: Double,
    val congestionLevel: TrafficCongestionLevel,
    val trafficWeightFactor: Float,
    val isRealtimeGoogle: Boolean,
    val summaryLabel: String
)
