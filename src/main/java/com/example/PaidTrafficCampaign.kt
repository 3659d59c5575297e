/*
 * Immutable value record describing one paid-traffic ad campaign and its copy.
 */
package com.example

/**
 * Generated equals compares every field, so equal ids alone don't make campaigns equal.
 */
data class PaidTrafficCampaign(
    val id: String,
    val platform: String,
    val title: String,
    val headline: String,
    val primaryText: String,
    val visualHookDescription: String,
    val callToAction: String,
    val targetAudience: String,
    val suggestedDailyBudget: String,
    val estimatedCpaBrl: Double,
    val utmLink: String
)
