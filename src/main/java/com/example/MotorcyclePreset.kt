/*
 * Immutable preset pairing a name and short name with an average km-per-liter figure.
 */
package com.example

data class MotorcyclePreset(
    val id: String,
    val name: String,
    val shortName: String,
    val averageKmPerLiter: Double
)
