/*
 * Immutable record of one offer's payout, distance and hourly rates alongside its traffic, kitchen
 * and angular analyses, weights, final score and recommended action.
 */
package com.example

data class JarvisAdjustedOfferScore(
    val offerTitle: String,
    val platform: String,
    val basePayoutBrl: Double,
    val totalDistanceKm: Double,
    val nominalHourlyRateBrl: Double,
    
    // Adjusted metrics
    val adjustedHourlyRateBrl: Double, // Taxa/hora ajustada
    val trafficResult: GoogleTrafficRouteResult,
    val kitchenResult: KitchenWaitAnalysisResult,
    val angularResult: AngularProximityResult?,
    
    // Composite Score details
    val trafficWeight: Float,
    val kitchenWaitWeight: Float,
    val angularProximityWeight: Float,
    val compositeWeightMultiplier: Float,
    val finalScore: Int,
    val recommendedAction: JarvisTrafficAction,
    val tacticalExplanation: String,
    val helmetVoiceAlert: String
)
