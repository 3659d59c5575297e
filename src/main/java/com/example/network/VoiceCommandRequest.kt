/*
 * A voice or device event reported to the server: the command name, its text and the action that
 * followed it.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class VoiceCommandRequest(
    @SerializedName("command") val command: String,
    @SerializedName("transcript") val transcript: String,
    @SerializedName("action") val action: String
)
