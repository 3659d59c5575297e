/*
 * Gson request body carrying one budget amount, serialized under the key budget_reais.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaBudgetApiRequest(
    @SerializedName("budget_reais")
    val budgetReais: Double
)
