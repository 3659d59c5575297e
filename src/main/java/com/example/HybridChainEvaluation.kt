/*
 * Holds the finished result of assessing one combined parcel-and-passenger trip: whether it is
 * approved, the chosen HybridChainStrategy and its label, both offers, and the distance, timing,
 * risk and score figures behind the decision.
 */
package com.example

/**
 * Being a data class, equals, hashCode and copy use every field, and executionSteps is compared by
 * list content.
 */
data class HybridChainEvaluation(
    val isApproved: Boolean,
    val strategy: HybridChainStrategy,
    val strategyLabel: String,
    val parcelOffer: com.example.ScreenPoolOffer,
    val passengerOffer: com.example.ScreenPoolOffer,
    val totalTourKm: Double,
    val routeFromFirstPickupKm: Double,
    val deadheadSavedKm: Double,
    val passengerPrePickupDelayMin: Double,
    val passengerDetourMinutes: Double,
    val parcelTotalWindowMinutes: Double,
    val cancellationRiskPercent: Int,
    val passengerRatingSafetyScore: Int,
    val executionSteps: List<String>,
    val marketJustification: String,
    val scoreMultiplier: Float
)
