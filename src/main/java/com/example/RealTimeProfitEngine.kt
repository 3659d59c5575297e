/*
 * Works out a trip's figures from its distance and pay: gross R$/km, the fuel it burns at the
 * rider's fuel settings and the net profit. Inputs are sanitised first (negative or non-finite
 * values count as zero, a zero distance gives R$ 0,00/km), so no figure ever comes out NaN or
 * infinite.
 */
package com.example

import android.content.Context

data class TripMetrics(
    val distanceKm: Double,
    val grossPay: Double,
    val grossPricePerKm: Double,
    val fuelCost: Double,
    val netProfit: Double
)

class RealTimeProfitEngine private constructor(private val fuelConfig: FuelConfig) {

    fun calculateTripMetrics(distanceKm: Double, grossPay: Double): TripMetrics {
        val distance = sanitize(distanceKm)
        val pay = sanitize(grossPay)
        val kmPerLiter = fuelConfig.kmPerLiter.takeIf { it.isFinite() && it > 0.0 }
        val fuelCost = if (kmPerLiter == null) 0.0 else distance / kmPerLiter * sanitize(fuelConfig.fuelPricePerLiter)
        val pricePerKm = if (distance > 0.0) pay / distance else 0.0
        return TripMetrics(distance, pay, pricePerKm, fuelCost, pay - fuelCost)
    }

    private fun sanitize(value: Double) = if (value.isFinite() && value > 0.0) value else 0.0

    companion object {
        @Volatile
        private var instance: RealTimeProfitEngine? = null

        fun getInstance(context: Context): RealTimeProfitEngine = instance ?: synchronized(this) {
            instance ?: RealTimeProfitEngine(FuelConfig()).also { instance = it }
        }
    }
}
