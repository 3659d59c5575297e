/*
 * Immutable value record describing one paid-traffic ad campaign and its copy.
 */
package com.example

/**
 * Generated equals compares every field, so equal ids alone don't make campaigns equal.
 */
data class PaidTrafficCampaign(
    val id: String,
    val channelName: String,
    val campaignTitle: String,
    val targetPainPoint: String,
    val hook: String,
    val videoConcept: String,
    val callToAction: String,
    val targetAudience: String,
    val dailyBudgetSuggestion: String,
    val estimatedCtr: Double,
    val checkoutUrl: String
)
