/*
 * Body of the free-trial start request: the device id and the signed-in user's uid and e-mail.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TrialStartRequest(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("uid") val uid: String,
    @SerializedName("email") val email: String
)
