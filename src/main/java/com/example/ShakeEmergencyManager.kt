/*
 * Shake-to-SOS: while the cockpit is in front, the accelerometer is watched, and three strong
 * shakes within two seconds start EmergencySosManager's SOS countdown, which the rider can still
 * cancel.
 */
package com.example

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.sqrt

object ShakeEmergencyManager : SensorEventListener {
    /**
     * The magnitude includes gravity, so a phone at rest reads about 1 g, and only a hard jolt
     * reaches 2.7 g.
     */
    private const val SHAKE_THRESHOLD_G = 2.7f
    private const val SHAKES_TO_TRIGGER = 3
    private const val SHAKE_WINDOW_MS = 2_000L
    /**
     * A single shake gives several readings in a row above the threshold. The gap counts them as
     * one shake.
     */
    private const val MIN_GAP_BETWEEN_SHAKES_MS = 250L

    private var appContext: Context? = null
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    /**
     * Holds the times of the counted shakes, oldest first. Only the sensor callback and pause
     * change it.
     */
    private val shakeTimes = ArrayDeque<Long>()

    /**
     * Must run before resume. Without an accelerometer, resume registers nothing and no shake is
     * ever seen.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    fun resume() {
        val sensor = accelerometer ?: return
        sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * Clearing the history means shakes from before a pause cannot add to shakes after the resume.
     */
    fun pause() {
        sensorManager?.unregisterListener(this)
        shakeTimes.clear()
    }

    fun destroy() {
        pause()
        sensorManager = null
        accelerometer = null
        appContext = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // Worked example: readings (20, 15, 10) m/s² give sqrt(725) ≈ 26.93, and 26.93 / 9.80665 ≈
        // 2.75 g, which counts. A resting (0, 0, 9.81) gives about 1 g and returns here.
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (gForce < SHAKE_THRESHOLD_G) return

        val now = System.currentTimeMillis()
        if (shakeTimes.isNotEmpty() && now - shakeTimes.last() < MIN_GAP_BETWEEN_SHAKES_MS) return
        shakeTimes.addLast(now)
        // Drops shakes older than two seconds. The shake just added always stays, because its age
        // is 0.
        while (now - shakeTimes.first() > SHAKE_WINDOW_MS) shakeTimes.removeFirst()

        // After destroy, shakes are still recorded but nothing can start the countdown.
        val context = appContext ?: return
        // Starts the countdown only from the idle SOS state. The history is cleared, so the next
        // trigger needs three fresh shakes.
        if (shakeTimes.size >= SHAKES_TO_TRIGGER && EmergencySosManager.sosState.value is EmergencySosState.Idle) {
            shakeTimes.clear()
            Log.w("ShakeEmergencyManager", "Chacoalhada forte detectada: iniciando contagem de SOS")
            EmergencySosManager.startSosCountdown(context)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
