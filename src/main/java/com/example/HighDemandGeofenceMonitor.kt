/*
 * The source of geofence transitions for the high-demand zones: it follows the rider's position as
 * LocationService publishes it and, for each fix, compares the distance to every zone's centre with
 * the zone's radius. Crossing into a zone gives an entered event and crossing out a left event; the
 * first fix inside a zone counts as entering it, as a geofence with an initial enter trigger does.
 * Which zones the rider is in is kept here, so a collector that starts again (the Radar tab shown
 * once more) hears only new crossings.
 */
package com.example

import com.google.android.gms.location.Geofence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object HighDemandGeofenceMonitor {
    val zones = listOf(
        HighDemandZone("Paulista / Shopping Paulista", -23.561684, -46.655981, 700.0),
        HighDemandZone("Centro / Sé", -23.5505, -46.6333, 600.0),
        HighDemandZone("Pinheiros / Faria Lima", -23.5670, -46.6930, 800.0)
    )

    private val inside = mutableSetOf<HighDemandZone>()

    fun transitions(): Flow<GeofenceTransitionEvent> = flow {
        LocationService.globalLocationState.collect { location ->
            if (!location.isTracking) return@collect
            zones.forEach { zone ->
                val isInside = LocationForegroundService.calculateHaversineMeters(
                    location.latitude, location.longitude, zone.latitude, zone.longitude
                ) <= zone.radiusMeters
                val changed = synchronized(inside) { if (isInside) inside.add(zone) else inside.remove(zone) }
                if (changed) emit(GeofenceTransitionEvent(if (isInside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT, zone))
            }
        }
    }
}
