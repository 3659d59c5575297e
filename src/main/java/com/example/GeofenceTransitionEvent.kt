/*
 * One crossing of a high-demand zone's geofence: the transition type uses the Play services
 * geofence codes (1 entered, 2 left, 4 dwelling) and zone names the area crossed.
 */
package com.example

data class GeofenceTransitionEvent(
    val transitionType: Int,
    val zone: HighDemandZone
)

/** A circular high-demand area: its centre and radius in metres. */
data class HighDemandZone(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double
)
