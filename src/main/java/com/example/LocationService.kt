/*
 * Holds the rider's position and speed for the whole app. The location services feed it from each
 * fix they receive; screens and engines read globalLocationState.
 */
package com.example

import android.content.Context
import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocationService {
    private val _globalLocationState = MutableStateFlow(LocationSpeedState())
    val globalLocationState: StateFlow<LocationSpeedState> = _globalLocationState.asStateFlow()

    fun updateLocationFromKeepAlive(location: Location, speedKmh: Double, context: Context) {
        _globalLocationState.value = _globalLocationState.value.copy(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
            currentSpeedKmh = speedKmh,
            isTracking = true
        )
    }
}
