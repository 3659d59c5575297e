/*
 * Holds a motorcycle model's identity, engine size and urban consumption, with default drag and
 * rain-traffic penalty values.
 */
package com.example

data class MotorcycleModelSpec(
    val id: String,
    val brand: String,
    val modelName: String,
    val cilindradaCc: Int,
    val baseUrbanConsumptionKmPerL: Double,
    val aeroDragCoefficient: Double = 1.0,
    val rainTrafficPenaltyPercent: Double = 18.5
) {
    /**
     * Brand "B", model "M" and 160 give "B M (160cc)".
     */
    val displayName: String
        get() = "$brand $modelName (${cilindradaCc}cc)"
}
