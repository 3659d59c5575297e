/*
 * Four bands for the detour a merged run adds from the rider's position, mildest first, measured
 * against the dynamic tolerance of HaversineGeoDeviationCalculator; each carries a Portuguese label.
 */
package com.example

enum class DeviationStatusLevel(val label: String) {
    OPTIMAL_MINIMAL("Desvio Mínimo"),
    ACCEPTABLE_MODERATE("Desvio Moderado"),
    HIGH_ATTENTION("Desvio Alto"),
    CRITICAL_EXCESSIVE("Desvio Crítico")
}
