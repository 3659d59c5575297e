/*
 * Holds one delivery order's app, restaurant, value, distance and addresses; kitchen prep time,
 * dish category and ready-status text default when omitted.
 */
package com.example

import androidx.compose.ui.graphics.Color

data class SubDeliveryOrder(
    val appName: String,
    val appColor: Color,
    val restaurant: String,
    val value: Double,
    val distanceKm: Double,
    val pickupAddress: String,
    val destinationAddress: String,
    val kitchenPrepMinutes: Int = 5,
    val dishCategory: String = "Fast Food",
    val readyStatus: String = "Pronto em 4 min"
)
