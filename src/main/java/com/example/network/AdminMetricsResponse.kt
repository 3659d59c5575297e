/*
 * Admin metrics reply; Gson maps snake_case JSON keys such as total_revenue onto camelCase
 * properties, with revenues defaulting to 0.0 and counts to 0.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AdminMetricsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("total_revenue") val totalRevenue: Double = 0.0,
    @SerializedName("total_pix_count") val totalPixCount: Int = 0,
    @SerializedName("master_revenue") val masterRevenue: Double = 0.0,
    @SerializedName("leader_revenue") val leaderRevenue: Double = 0.0,
    @SerializedName("total_users") val totalUsers: Int = 0,
    @SerializedName("active_users") val activeUsers: Int = 0
)
