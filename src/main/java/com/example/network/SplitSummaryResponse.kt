/*
 * Gson maps snake_case JSON keys onto leader and master split amounts, with values read as numbers
 * and percentages kept as strings.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SplitSummaryResponse(
    @SerializedName("leader_praca_wallet") val leaderPracaWallet: String,
    @SerializedName("leader_praca_value") val leaderPracaValue: Double,
    @SerializedName("leader_praca_percentage") val leaderPracaPercentage: String,
    @SerializedName("master_pj_value") val masterPjValue: Double,
    @SerializedName("master_pj_percentage") val masterPjPercentage: String
)
