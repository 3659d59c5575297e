/*
 * Two event types report a speed limit being crossed in either direction, and each carries the
 * measured speed in km/h.
 */
package com.example

/**
 * Evento de segurança emitido quando a velocidade ultrapassa o limite ou volta abaixo dele.
 */
sealed class SafetyThresholdEvent {
    data class ThresholdExceeded(val speedKmh: Double) : SafetyThresholdEvent()
    data class ThresholdCleared(val speedKmh: Double) : SafetyThresholdEvent()
}
