/*
 * Gson request body for a simulated comment; either field takes its default when omitted.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaOrganicSimulateRequest(
    @SerializedName("comment_text") val commentText: String = "MOTO",
    @SerializedName("channel") val channel: String = "INSTAGRAM"
)
