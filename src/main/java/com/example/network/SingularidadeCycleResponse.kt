/*
 * Reply to a cycle call: a success flag plus an untyped key-value result map.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class SingularidadeCycleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("result") val result: Map<String, Any>? = null
)
