/*
 * Holds an optimization's overall score and approval together with the angular and kitchen-wait
 * results behind it. The category and hybrid-chain details are optional and default to null.
 */
package com.example

data class OptimizationCompositeScore(
    val overallScore: Float,
    val angularResult: AngularProximityResult,
    val kitchenResult: KitchenWaitAnalysisResult,
    val isCrossPlatform: Boolean,
    val crossPlatformBonus: Float,
    val transitEfficiencyFactor: Float,
    val isApproved: Boolean,
    val recommendationSummary: String,
    val categoryCompatibility: CategoryMergeCompatibility? = null,
    val hybridChain: HybridChainEvaluation? = null
)
