/*
 * Immutable snapshot of a speech engine's status; the defaults describe an idle, unmuted engine
 * that is not ready yet.
 */
package com.example

data class TtsEngineState(
    val isReady: Boolean = false,
    val isSpeaking: Boolean = false,
    val isMuted: Boolean = false,
    val speechRate: Float = 1.15f, // Levemente acelerada
    val lastSpokenText: String = "",
    val lastOfferSummary: SpokenOfferSummary? = null
)
