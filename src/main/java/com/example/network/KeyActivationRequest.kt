/*
 * Request body for key activation; deviceId defaults to Build.MODEL when omitted.
 */
package com.example.network

import android.os.Build
import com.google.gson.annotations.SerializedName

data class KeyActivationRequest(
    @SerializedName("activationKey") val activationKey: String,
    @SerializedName("deviceId") val deviceId: String = Build.MODEL
)
