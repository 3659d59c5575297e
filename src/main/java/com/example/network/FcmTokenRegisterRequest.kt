/*
 * Builds the request body that registers an FCM token, where only the token has to be supplied.
 */
package com.example.network

import android.os.Build

import com.google.gson.annotations.SerializedName

/**
 * Device fields come from Build, and the timestamp is read when each instance is created.
 */
data class FcmTokenRegisterRequest(
    @SerializedName("eventType")
    val eventType: String = "FCM_TOKEN_REGISTER",
    @SerializedName("token")
    val token: String,
    @SerializedName("deviceId")
    val deviceId: String = Build.MODEL,
    @SerializedName("androidVersion")
    val androidVersion: String = Build.VERSION.RELEASE,
    @SerializedName("driverId")
    val driverId: String = "driver_${Build.ID}",
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
)
