/*
 * Holds fuel economy, fuel price, selected model and rain surge settings, with defaults.
 */
package com.example

data class FuelConfig(
    val kmPerLiter: Double = 41.0,
    val fuelPricePerLiter: Double = 5.89,
    val selectedModelId: String = "cg160",
    val isRainModeActive: Boolean = false,
    val rainSurgePercentage: Double = 35.0
)
