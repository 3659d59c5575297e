/*
 * Request body with a user id and notification text, serialized by Gson under snake_case keys.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class RideAnalysisApiRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("notification_text") val notificationText: String
)
