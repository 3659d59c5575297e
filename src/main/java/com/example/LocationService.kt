/*
 * Holds the rider's position and speed for the whole app. The location services feed it from each
 * fix they receive; screens and engines read globalLocationState. Above SAFETY_LOCK_SPEED_KMH the
 * speed safety lock is on (isSafetyLockActive, SpeedSafetyLockOverlay covers the cockpit); each
 * crossing of the limit, either way, is a SafetyThresholdEvent that is spoken (going above also
 * vibrates).
 */
package com.example

import android.content.Context
import android.location.Location
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocationService {
    /** Acima desta velocidade o cockpit trava para o entregador não mexer no celular pilotando. */
    const val SAFETY_LOCK_SPEED_KMH = 20.0

    private val _globalLocationState = MutableStateFlow(LocationSpeedState())
    val globalLocationState: StateFlow<LocationSpeedState> = _globalLocationState.asStateFlow()

    private val _isSafetyLockActive = MutableStateFlow(false)
    val isSafetyLockActive: StateFlow<Boolean> = _isSafetyLockActive.asStateFlow()

    fun updateLocationFromKeepAlive(location: Location, speedKmh: Double, context: Context) {
        val locked = speedKmh > SAFETY_LOCK_SPEED_KMH
        val wasLocked = _isSafetyLockActive.value
        _globalLocationState.value = _globalLocationState.value.copy(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
            currentSpeedKmh = speedKmh,
            isTracking = true,
            isSafetyLockActive = locked
        )
        _isSafetyLockActive.value = locked
        if (locked != wasLocked) {
            onSafetyThreshold(
                if (locked) SafetyThresholdEvent.ThresholdExceeded(speedKmh) else SafetyThresholdEvent.ThresholdCleared(speedKmh),
                context
            )
        }
    }

    private fun onSafetyThreshold(event: SafetyThresholdEvent, context: Context) {
        val message = when (event) {
            is SafetyThresholdEvent.ThresholdExceeded -> {
                HapticFeedbackHelper.vibrateWarning(context)
                "Trava de segurança ativada a ${String.format(Locale("pt", "BR"), "%.0f", event.speedKmh)} km/h. Mantenha a atenção na pista."
            }
            is SafetyThresholdEvent.ThresholdCleared -> "Trava de segurança liberada."
        }
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert(message)
        } catch (_: Exception) {}
    }
}
