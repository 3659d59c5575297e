/*
 * One simulated exchange: the user's message, the AI reply, its action type and whether an
 * objection was handled.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Timestamp is kept as a raw string; nothing here parses it.
 */
data class AiSimulateResult(
    @SerializedName("phone")
    val phone: String,
    @SerializedName("user_message")
    val userMessage: String,
    @SerializedName("ai_response")
    val aiResponse: String,
    @SerializedName("action_type")
    val actionType: String,
    @SerializedName("objection_handled")
    val objectionHandled: Boolean,
    @SerializedName("timestamp")
    val timestamp: String
)
