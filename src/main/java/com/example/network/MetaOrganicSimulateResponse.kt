/*
 * Gson maps a simulation result here; since every parameter has a default, JSON keys that are
 * absent stay false or empty.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaOrganicSimulateResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("matched") val matched: Boolean = false,
    @SerializedName("keyword") val keyword: String = "",
    @SerializedName("public_reply") val publicReply: String = "",
    @SerializedName("dm_message") val dmMessage: String = ""
)
