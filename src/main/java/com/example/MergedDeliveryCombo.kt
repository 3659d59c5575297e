/*
 * Holds one proposed pairing of two pool offers into a single delivery run, with its revenue,
 * distance, detour, cost, profit, timing, safety score, steps and optional analysis results.
 */
package com.example

import java.util.UUID

/**
 * Building a combo without an explicit id draws a fresh random UUID, so equals treats two combos
 * with identical figures as different. Calling copy() keeps the id and both category fields, so
 * copying with a new offer leaves the category taken from the old offer.
 */
data class MergedDeliveryCombo(
    val id: String = UUID.randomUUID().toString(),
    val primaryOffer: ScreenPoolOffer,
    val secondaryOffer: ScreenPoolOffer,
    val totalGrossRevenue: Double,
    val combinedDistanceKm: Double,
    val extraDeviationMeters: Int,
    val estimatedExtraMinutes: Int,
    val fuelCost: Double,
    val netProfit: Double,
    val netProfitPerHour: Double,
    val slaSafetyScore: Int,
    val executionSteps: List<String>,
    val justification: String,
    val isDiamondDeal: Boolean,
    val corridorAlignmentDeg: Float = 0.0f,
    val corridorDescription: String = "Mesmo Corredor Viário",
    val pickup1PairDeviationMeters: Int = 0,
    val dropoff1PairDeviationMeters: Int = 0,
    val haversineEvaluation: HaversineDeviationResult? = null,
    val angularResult: AngularProximityResult? = null,
    val kitchenResult: KitchenWaitAnalysisResult? = null,
    val optimizationScore: Float = 0.0f,
    val categoryBadge: String = "🍽️+🍔 Multi-Cat",
    val categoryJustification: String = "",
    val isCrossCategory: Boolean = false,
    val primaryCategory: RideDeliveryCategory = primaryOffer.category,
    val secondaryCategory: RideDeliveryCategory = secondaryOffer.category,
    val hybridChain: HybridChainEvaluation? = null
)
