/*
 * The rider's last known position and speed as the location services publish it.
 */
package com.example

data class LocationSpeedState(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyMeters: Float = 0f,
    val currentSpeedKmh: Double = 0.0,
    val isTracking: Boolean = false,
    val isSafetyLockActive: Boolean = false
)
