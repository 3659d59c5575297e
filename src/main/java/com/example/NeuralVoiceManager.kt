/*
 * The rider's voice in the cockpit: an engine of its own, created with the activity and shut down
 * with it.
 */
package com.example

import android.content.Context

class NeuralVoiceManager(context: Context) {
    private val voice = TextToSpeechManager(context)

    fun speak(text: String) = voice.speak(text)

    fun shutdown() = voice.shutdown()
}
