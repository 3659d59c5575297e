/*
 * Holds the smart ride filter thresholds and decides whether a ride's per-km gain and distance
 * pass them.
 */
package com.example

/**
 * Dados do filtro inteligente de corridas.
 */
data class SmartRideFilterState(
    val isEnabled: Boolean = true,      // Ativar/desativar o filtro inteligente
    val minPricePerKm: Double = 4.5,    // Valor mínimo aceitável por km
    val maxDistanceKm: Double = 6.0     // Distância máxima aceitável (km)
) {
    /**
     * Verifica se uma corrida atende aos critérios do filtro inteligente.
     */
    fun matches(gainPerKm: Double, distanceKm: Double): Boolean {
        // A disabled filter accepts every ride.
        if (!isEnabled) return true
        // Both bounds are inclusive, so 4.5 per km over 6.0 km passes with the defaults.
        return gainPerKm >= minPricePerKm && distanceKm <= maxDistanceKm
    }
}
