/*
 * Status reply: a success flag plus dashboard data, null when absent.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SingularidadeStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: SingularidadeDashboardData? = null
)
