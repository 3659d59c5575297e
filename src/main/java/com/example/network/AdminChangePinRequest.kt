/*
 * Gson-serialized body holding the current admin PIN and its replacement.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AdminChangePinRequest(
    @SerializedName("currentPin") val currentPin: String,
    @SerializedName("newPin") val newPin: String
)
