/*
 * An offer decision sent to the server: which offer, what was done with it, its figures and the
 * screen or engine that decided. reasoning and waypoints are empty unless the caller explains
 * the decision or the offer is a stack.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class OfferDecisionRequest(
    @SerializedName("offerId") val offerId: String,
    @SerializedName("action") val action: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("description") val description: String,
    @SerializedName("distanceKm") val distanceKm: Double,
    @SerializedName("payAmount") val payAmount: Double,
    @SerializedName("payPerKm") val payPerKm: Double,
    @SerializedName("sourceScreen") val sourceScreen: String,
    @SerializedName("reasoning") val reasoning: String = "",
    @SerializedName("waypoints") val waypoints: String = ""
)
