/*
 * One offer kept in the local Room cache: its figures, the neural verdict it got and its status
 * (PENDING when listed, then ACCEPTED, REJECTED or a cancellation status). The column order is the
 * order cacheNewOffer passes its positional arguments in.
 */
package com.example.radar.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_offers")
data class CachedOfferEntity(
    @PrimaryKey val id: String,
    val appName: String,
    val restaurant: String,
    val payoutBrl: Double,
    val distanceKm: Double,
    val etaMinutes: Int,
    val pricePerKm: Double,
    val pickupAddress: String,
    val dropoffAddress: String,
    val verdict: String,
    val verdictReason: String,
    val verdictConfidence: Double,
    val simulationStatus: String,
    val deliveryCost: Double,
    val netProfitBrl: Double,
    val timestamp: Long = System.currentTimeMillis()
)
