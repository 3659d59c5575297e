/*
 * Measures, with the Haversine formula, what taking a second offer adds to the first one from the
 * rider's position: the solo run (rider → pickup 1 → drop-off 1) against the merged run (rider →
 * pickup 1 → pickup 2 → the nearer drop-off → the other one). The extra metres are weighed against
 * a dynamic tolerance, a fifth of what the rider covers before the first pickup is due, never
 * below 800 m, and graded into a DeviationStatusLevel.
 */
package com.example

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object HaversineGeoDeviationCalculator {
    private const val URBAN_SPEED_KMH = 28.0

    fun evaluateMultiPointRouteDeviation(
        driverLat: Double,
        driverLng: Double,
        driverSpeedKmh: Double,
        offer1: ScreenPoolOffer,
        offer2: ScreenPoolOffer,
        timeToPickupFirstMin: Int
    ): HaversineDeviationResult {
        fun m(lat1: Double, lng1: Double, lat2: Double, lng2: Double) =
            LocationForegroundService.calculateHaversineMeters(lat1, lng1, lat2, lng2)

        val toP1 = m(driverLat, driverLng, offer1.pickupLat, offer1.pickupLng)
        val toP2 = m(driverLat, driverLng, offer2.pickupLat, offer2.pickupLng)
        val p1p2 = m(offer1.pickupLat, offer1.pickupLng, offer2.pickupLat, offer2.pickupLng)
        val d1d2 = m(offer1.dropoffLat, offer1.dropoffLng, offer2.dropoffLat, offer2.dropoffLng)
        val p2d1 = m(offer2.pickupLat, offer2.pickupLng, offer1.dropoffLat, offer1.dropoffLng)
        val p2d2 = m(offer2.pickupLat, offer2.pickupLng, offer2.dropoffLat, offer2.dropoffLng)

        val direct = toP1 + m(offer1.pickupLat, offer1.pickupLng, offer1.dropoffLat, offer1.dropoffLng)
        val composite = toP1 + p1p2 + minOf(p2d1, p2d2) + d1d2
        val netDeviation = (composite - direct).coerceAtLeast(0.0)

        // A stopped or crawling rider is timed at the urban average instead.
        val speedKmh = if (driverSpeedKmh >= 10.0) driverSpeedKmh else URBAN_SPEED_KMH
        val metersPerMin = speedKmh * 1000.0 / 60.0
        val extraMinutes = netDeviation / metersPerMin
        val maxAllowed = (metersPerMin * timeToPickupFirstMin * 0.2).roundToInt().coerceAtLeast(800)
        val ratio = netDeviation / maxAllowed
        val status = when {
            ratio <= 0.30 -> DeviationStatusLevel.OPTIMAL_MINIMAL
            ratio <= 0.60 -> DeviationStatusLevel.ACCEPTABLE_MODERATE
            ratio <= 0.85 -> DeviationStatusLevel.HIGH_ATTENTION
            else -> DeviationStatusLevel.CRITICAL_EXCESSIVE
        }
        val divergence = angleBetween(
            bearing(offer1.pickupLat, offer1.pickupLng, offer1.dropoffLat, offer1.dropoffLng),
            bearing(offer2.pickupLat, offer2.pickupLng, offer2.dropoffLat, offer2.dropoffLng)
        )
        val within = netDeviation <= maxAllowed
        return HaversineDeviationResult(
            distanceDriverToPickup1Meters = toP1.roundToInt(),
            distanceDriverToPickup2Meters = toP2.roundToInt(),
            distancePickup1ToPickup2Meters = p1p2.roundToInt(),
            distanceDropoff1ToDropoff2Meters = d1d2.roundToInt(),
            directDistanceMeters = direct.roundToInt(),
            compositeRouteDistanceMeters = composite.roundToInt(),
            netDeviationMeters = netDeviation.roundToInt(),
            estimatedExtraMinutes = extraMinutes,
            dynamicMaxAllowedMeters = maxAllowed,
            isWithinDynamicTolerance = within,
            statusLevel = status,
            bearingDivergenceDeg = divergence,
            explanation = "${status.label}: +${netDeviation.roundToInt()}m (+${String.format(Locale.US, "%.1f", extraMinutes)} min) " +
                "sobre a rota solo; tolerância dinâmica de ${maxAllowed}m ${if (within) "respeitada" else "excedida"}."
        )
    }

    private fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val y = sin(dLng) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLng)
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }

    private fun angleBetween(b1: Float, b2: Float): Float {
        val diff = abs(b1 - b2) % 360f
        return if (diff > 180f) 360f - diff else diff
    }
}
