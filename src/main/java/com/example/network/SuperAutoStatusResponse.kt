/*
 * Status reply envelope: a success flag plus the snapshot, which stays null when the JSON omits
 * it.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SuperAutoStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: SuperAutoStatusData? = null
)
