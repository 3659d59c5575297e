/*
 * One delivery offer read from a delivery app's screen (or rebuilt from a notification) for the
 * order pool: the app, the store and drop-off texts, the payout, the trip distance, the pickup and
 * drop-off coordinates, the delivery category and when it was seen. Offers read without a map
 * position keep 0,0 coordinates and count as having none.
 */
package com.example

data class ScreenPoolOffer(
    val appName: String,
    val packageName: String,
    val restaurantName: String,
    val pickupAddress: String = "",
    val customerName: String = "",
    val dropoffAddress: String = "",
    val value: Double,
    val distanceKm: Double,
    val pickupLat: Double = 0.0,
    val pickupLng: Double = 0.0,
    val dropoffLat: Double = 0.0,
    val dropoffLng: Double = 0.0,
    val category: RideDeliveryCategory = RideDeliveryCategory.RESTAURANTE,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Both points must be finite and neither may sit at the 0,0 placeholder.
     */
    fun hasValidCoordinates(): Boolean =
        listOf(pickupLat, pickupLng, dropoffLat, dropoffLng).all { it.isFinite() } &&
            !(pickupLat == 0.0 && pickupLng == 0.0) && !(dropoffLat == 0.0 && dropoffLng == 0.0)
}
