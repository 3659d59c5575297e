package com.example

/**
 * Data Class containing results of the geographical distance calculation using the Haversine Formula.
 */
data class HaversineDeviationResult(
    val distanceDriverToPickup1Meters: Int,
    val distanceDriverToPickup2Meters: Int,
    val distancePickup1ToPickup2Meters: Int,
    val distanceDropoff1ToDropoff2Meters: Int,
    val directDistanceMeters: Int,
    val compositeRouteDistanceMeters: Int,
    val netDeviationMeters: Int,
    val estimatedExtraMinutes: Double,
    val dynamicMaxAllowedMeters: Int,
    val isWithinDynamicTolerance: Boolean,
    val statusLevel: DeviationStatusLevel,
    val bearingDivergenceDeg: Float,
    val explanation: String
)
