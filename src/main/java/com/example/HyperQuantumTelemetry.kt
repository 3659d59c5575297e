/*
 * Immutable telemetry snapshot whose fields all have defaults, so a no-argument instance carries
 * preset figures and copy can override just a few.
 */
package com.example

data class HyperQuantumTelemetry(
    val quantumScore: Int = 98,
    val vectorDeviationDegrees: Double = 6.4,
    val kitchenSyncPoints: List<KitchenSyncPoint> = emptyList(),
    val fuelSavedMilliliters: Int = 340,
    val penaltyRiskPercent: Double = 0.0,
    val isTriStack: Boolean = false,
    val inFlightIntercept: Boolean = false,
    val aiInsight: String = "Sincronia 4D de Cozinha perfeita: zero minutos de espera na calçada."
)
