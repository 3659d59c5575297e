/*
 * Describes trips from two apps leaving one hub, with each payout, the combined payout, kilometres
 * saved, detour in meters and fuel saved in BRL.
 */
package com.example

data class RouteScenario(
    val hubName: String,
    val appAName: String,
    val destAName: String,
    val payoutA: Double,
    val appBName: String,
    val destBName: String,
    val payoutB: Double,
    val combinedPayout: Double,
    val kmSaved: Double,
    val deviationMeters: Int,
    val fuelSavedBrl: Double
)
