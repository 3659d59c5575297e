/*
 * Carries one pair verdict from CategoryMergingRules: whether the pair is accepted, its score
 * multiplier, badge text and reason.
 */
package com.example

data class CategoryMergeCompatibility(
    val isCompatible: Boolean,
    val scoreMultiplier: Float,
    val isCrossCategory: Boolean,
    val badgeLabel: String,
    val reason: String,
    val isConditionalChain: Boolean = false,
)
