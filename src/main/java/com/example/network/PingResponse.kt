/*
 * Reply of the server's ping and health endpoints; status is "online" when the server is up.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class PingResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("vpsProvider") val vpsProvider: String? = null,
    @SerializedName("influxdbMessage") val influxdbMessage: String? = null
)
