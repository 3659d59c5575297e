/*
 * One point of the Finanças chart and of the CSV's campaign section: a period's label with its net
 * profit, distance, rate per km and converted subscribers.
 */
package com.example

data class CampaignDataPoint(
    val label: String,
    val profitBrl: Double,
    val distanceKm: Double,
    val ratePerKm: Double = if (distanceKm > 0) profitBrl / distanceKm else 0.0,
    val conversionsCount: Int = 0
)
