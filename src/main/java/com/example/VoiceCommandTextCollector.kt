/*
 * Stores the raw spoken text of each voice command pair in shared Compose state, ignoring the
 * parsed command half.
 */
package com.example

import kotlinx.coroutines.flow.FlowCollector

class VoiceCommandTextCollector(
    private val lastVoiceCommandTextState: androidx.compose.runtime.MutableState<String>,
) : FlowCollector<Pair<com.example.VoiceActionCommand, String>> {
    override suspend fun emit(value: Pair<com.example.VoiceActionCommand, String>) {
        lastVoiceCommandTextState.value = value.second
    }
}
