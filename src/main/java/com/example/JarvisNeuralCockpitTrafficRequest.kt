/*
 * Runs one traffic-aware request through JarvisNeuralCockpitEngine and publishes the outcome into
 * Compose state holders, so the UI can show a busy flag, the measured latency, the response and a
 * pretty-printed JSON copy of it. Control runs in a fixed order: raise the busy flag, suspend on
 * the engine, record elapsed time, publish the result and JSON, lower the flag, then speak the
 * voice alert if one exists.
 */
package com.example

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.google.gson.GsonBuilder

suspend fun runJarvisNeuralCockpitTrafficRequest(
    isCalculatingTraffic: MutableState<Boolean>,
    inputText: MutableState<String>,
    selectedVoiceStyle: MutableState<JarvisNeuralCockpitEngine.VoiceAlertStyle>,
    executionLatencyMs: MutableLongState,
    currentResponse: MutableState<JarvisNeuralCockpitEngine.JarvisResponse?>,
    jsonOutput: MutableState<String>,
    context: Context
) {
    isCalculatingTraffic.value = true
    val startTime = System.currentTimeMillis()

    // Processa a entrada considerando o tráfego (chamada suspensa)
    val result = JarvisNeuralCockpitEngine.processInputWithTraffic(
        inputText.value,
        selectedVoiceStyle.value
    )

    val endTime = System.currentTimeMillis()
    // Elapsed time covers only the engine call, so JSON serialization and speech are not counted.
    executionLatencyMs.longValue = endTime - startTime
    currentResponse.value = result

    // Serializa a resposta em JSON formatado, incluindo campos nulos
    val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()
    jsonOutput.value = gson.toJson(result)

    // The flag is lowered before speech starts, so the UI leaves its calculating state without
    // waiting on TTS.
    isCalculatingTraffic.value = false

    // Ativa a locução de síntese de voz TTS no dispositivo Android
    result.rideData?.voiceAlert?.text?.let { spokenAlert ->
        try {
            // Any exception from getting or using the speech engine is swallowed, so the
            // already-published result stands.
            val ttsEngine = OfferTextToSpeechEngine.getInstance(context)
            ttsEngine.speak(spokenAlert, TextToSpeech.QUEUE_FLUSH)
        } catch (e: Exception) {
            // Erro na TTS
        }
    }
}
