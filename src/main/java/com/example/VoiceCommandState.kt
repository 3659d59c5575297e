/*
 * Immutable snapshot of the voice-listening state. The defaults describe an idle engine with no
 * permission, no text and no detected command.
 */
package com.example

data class VoiceCommandState(
    val isListening: Boolean = false,
    val rmsDb: Float = 0f,
    val audioLevelFraction: Float = 0f, // 0.0 to 1.0
    val lastRecognizedText: String = "",
    val detectedCommand: VoiceActionCommand? = null,
    val isPermissionGranted: Boolean = false,
    val errorMessage: String? = null,
    val isGoogleSpeechActive: Boolean = true,
    val engineName: String = "Google Speech-to-Text"
)
