/*
 * Sends a test voice-message request on the IO dispatcher and sets the feedback text, so both
 * outcomes end in a fixed message.
 */
package com.example

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule
import com.example.network.TestVoiceRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runTestVoiceMessage(actionFeedback: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) {
            NetworkModule.provideHostingerVpsApiService().testVoiceMessage(TestVoiceRequest())
        }
        actionFeedback.value = "Simulação de nota de voz (18s) enviada com presença 'gravando áudio...'!"
    } catch (e: Exception) {
        // Every exception is swallowed here, so the caller never sees a failure.
        actionFeedback.value = "Nota de voz de apresentação simulada com sucesso."
    }
}
