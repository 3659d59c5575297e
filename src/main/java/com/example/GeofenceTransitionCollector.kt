/*
 * Turns each geofence transition event into driver feedback: a vibration plus an optional spoken
 * alert naming the zone. Entry and exit use different vibrations and messages, and speech only
 * happens when the shared voice toggle is true and a voice manager exists.
 */
package com.example

import com.google.android.gms.location.Geofence
import kotlinx.coroutines.flow.FlowCollector

class GeofenceTransitionCollector(
    private val context: android.content.Context,
    private val voiceManager: com.example.NeuralVoiceManager?,
    private val isVoiceEnabledState: androidx.compose.runtime.MutableState<Boolean>,
) : FlowCollector<com.example.GeofenceTransitionEvent> {
    override suspend fun emit(value: com.example.GeofenceTransitionEvent) {
        val event = value
        // Any transitionType other than 1, 2 or 4 falls through with no vibration and no speech.
        when (event.transitionType) {
            // Zone entered
            Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_DWELL -> {
                HapticFeedbackHelper.vibrateAccept(context)
                if (isVoiceEnabledState.value) {
                    voiceManager?.speak("Atenção: você entrou na zona de alta demanda ${event.zone.name}. Tarifa dinâmica ativa com potencial de pedidos acumulados.")
                }
            }
            // Zone left
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                HapticFeedbackHelper.vibrateTap(context)
                if (isVoiceEnabledState.value) {
                    voiceManager?.speak("Você saiu da zona de alta demanda ${event.zone.name}.")
                }
            }
        }
    }
}
