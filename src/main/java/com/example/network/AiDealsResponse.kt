/*
 * List reply of deal records, carrying a total count beside the deals list.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiDealsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("total") val total: Int,
    @SerializedName("deals") val deals: List<AiDealModel>
)
