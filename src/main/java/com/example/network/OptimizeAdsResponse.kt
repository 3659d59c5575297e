/*
 * Reply of the ads optimization run: the daily budget it set, when it set one.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class OptimizeAdsResponse(
    @SerializedName("newBudgetReais") val newBudgetReais: Double? = null
)
