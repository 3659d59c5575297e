/*
 * Immutable outcome of a restaurant counter-wait analysis, for one pickup or for two pickups
 * merged into one run: the waits in whole minutes, the peak factor applied, how long the first
 * meal rides in the bag and how safe that is, the wait weight, the risk band and the verdict.
 * Figures that only the two-pickup analysis yields default to a neutral value.
 */
package com.example

data class KitchenWaitAnalysisResult(
    val waitMinutesPickup1: Int,
    val waitMinutesPickup2: Int = 0,
    val batchDelayMinutes: Int = 0,
    val totalWaitMinutes: Int,
    val isPeakDemandTime: Boolean = false,
    val peakMultiplierFactor: Float = 1.0f,
    val expectedWaveOrders: Int = 0,
    val zPopularityScore: Int = 0,
    val thermalBagTrapMinutes: Int = 0,
    val thermalBagSafetyScore: Int = 100,
    val kitchenWaitWeightFactor: Float,
    val isKitchenAcceptable: Boolean,
    val riskLevel: KitchenRiskLevel,
    val explanation: String
)
