/*
 * Holds an immutable record pairing two delivery offers, top and bottom, each with app, package,
 * restaurant, pickup, dropoff, value and distance, plus combined totals.
 */
package com.example

import androidx.compose.ui.graphics.Color

/**
 * Equality and copy span all fields, including the verdict fields isApproved, badgeColor
 * and reason and the longer detailedDescription, which are stored as given.
 */
data class SplitScenario(
    val id: Int,
    val title: String,
    val description: String,
    val topAppName: String,
    val topPackage: String,
    val topRestaurant: String,
    val topPickup: String,
    val topDropoff: String,
    val topValue: Double,
    val topDistanceKm: Double,
    val bottomAppName: String,
    val bottomPackage: String,
    val bottomRestaurant: String,
    val bottomPickup: String,
    val bottomDropoff: String,
    val bottomValue: Double,
    val bottomDistanceKm: Double,
    val totalRevenue: Double,
    val netProfit: Double,
    val haversineMeters: Int,
    val extraMinutes: Double,
    val alignmentDeg: Float,
    val isApproved: Boolean,
    val badgeColor: Color,
    val reason: String,
    val detailedDescription: String
)
