/*
 * Records one cancelled order from a stack: what was dropped, the remaining orders' value and
 * viability, and the verdict text that is shown and spoken.
 */
package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class StackCancellationEvent(
    val id: String = UUID.randomUUID().toString(),
    val originalOfferId: String,
    val appName: String,
    val cancelledRestaurant: String,
    val cancelledApp: String,
    val cancelledValue: Double,
    val remainingRestaurants: String,
    val remainingValue: Double,
    val remainingDistanceKm: Double,
    val remainingGainPerKm: Double,
    val remainingOrdersCount: Int,
    val isViable: Boolean,
    val verdictTitle: String,
    val explanation: String,
    val voiceSpeechText: String,
    val timestampMillis: Long = System.currentTimeMillis(),
    val timestampFormatted: String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
    val updatedRadarOffer: RadarOffer? = null
)
