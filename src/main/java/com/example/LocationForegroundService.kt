/*
 * Foreground service that keeps the rider's GPS on during a shift: it listens to the GPS and
 * network providers and feeds every fix, with its speed in km/h, into LocationService.
 */
package com.example

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * A started-only service: onStartCommand promotes it to the foreground and registers the
 * listeners, each fix then arrives in onLocationChanged, and onDestroy unregisters them.
 */
class LocationForegroundService : Service(), LocationListener {
    /**
     * Non-null only once updates have been requested, so it also guards startLocationUpdates: a
     * later onStartCommand, from a sticky restart or another start(), does not register the
     * listener a second time.
     */
    private var locationManager: LocationManager? = null
    /**
     * The previous fix, kept only to derive a speed when the next fix carries none.
     */
    private var lastLocation: Location? = null

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Asking again for a channel whose ID already exists creates no duplicate, so running this on
     * every start is harmless.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "GPS do Radar", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Radar ativo")
            .setContentText("Acompanhando sua posição e velocidade durante o turno.")
            .setOngoing(true)
            .build()
        // The location type goes into startForeground only from Q on, because that overload exists
        // only there; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // startForeground runs before this, so the promise made by startForegroundService is kept
        // even when a missing permission makes the service stop itself right away.
        startLocationUpdates()
        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again, which redoes this setup.
        return START_STICKY
    }

    private fun startLocationUpdates() {
        if (locationManager != null) return
        // Either permission is enough to go on; with neither, the service stops and
        // locationManager stays null, so a later start tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Sem permissão de localização; GPS não iniciado.")
            stopSelf()
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = lm
        // Only providers enabled right now are registered, every second, with no minimum distance,
        // and callbacks come on the main thread; because locationManager is already set, later
        // starts do not add providers switched on afterwards.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }
            .forEach { lm.requestLocationUpdates(it, 1_000L, 0f, this, Looper.getMainLooper()) }
    }

    /**
     * Fixes from both providers share lastLocation, so a derived speed can come from a GPS fix and
     * a network fix taken one after the other.
     */
    override fun onLocationChanged(location: Location) {
        val previous = lastLocation
        val speedKmh = when {
            // The reported speed is in m/s, and ×3.6 gives km/h: 5 m/s becomes 18 km/h.
            location.hasSpeed() -> location.speed * 3.6
            // With no reported speed, the distance is divided by the seconds elapsed; for example
            // 10 m in 2000 ms is 5 m/s, or 18 km/h. The time check rules out dividing by zero or
            // by a negative time.
            previous != null && location.time > previous.time ->
                calculateHaversineMeters(previous.latitude, previous.longitude, location.latitude, location.longitude) /
                    ((location.time - previous.time) / 1000.0) * 3.6
            else -> 0.0
        }
        // This is stored only after the speed is computed, so the speed measures back to the fix
        // before.
        lastLocation = location
        LocationService.updateLocationFromKeepAlive(location, speedKmh, applicationContext)
    }

    override fun onDestroy() {
        // This unregisters the listener from every provider it was given; clearing the field lets
        // a new instance register again.
        locationManager?.removeUpdates(this)
        locationManager = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LocationFgService"
        private const val CHANNEL_ID = "channel_radar_location"
        private const val NOTIFICATION_ID = 4101

        /**
         * On O and later this is startForegroundService, so onStartCommand must reach
         * startForeground within the system's deadline.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationForegroundService::class.java))
        }

        /** Great-circle distance between two points, in metres. */
        fun calculateHaversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in metres.
            val earthRadius = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            // a is the haversine of the central angle; with atan2 it gives the angle in radians,
            // and the radius turns that into metres. For example, one degree of latitude gives
            // 6,371,000 × π/180 ≈ 111,195 m.
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}
