/*
 * Gson model of a budget reply where success is required, while daily budget and message stay null
 * when absent.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaBudgetResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("daily_budget_reais")
    val dailyBudgetReais: Double? = null,
    @SerializedName("message")
    val message: String? = null
)
