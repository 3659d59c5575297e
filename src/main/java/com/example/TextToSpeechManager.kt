/*
 * The app's shared voice: one Android TextToSpeech engine in Brazilian Portuguese. Text given before
 * the engine is ready is held and spoken once it is; an urgent text flushes what is being said.
 * getInstance builds a new engine again after shutdown.
 */
package com.example

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.UUID

class TextToSpeechManager internal constructor(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context.applicationContext, this)
    private var isReady = false
    private val pending = mutableListOf<Pair<String, Int>>()

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "Motor de voz indisponível (status $status)")
            return
        }
        tts.language = Locale("pt", "BR")
        val held = synchronized(pending) {
            isReady = true
            pending.toList().also { pending.clear() }
        }
        held.forEach { (text, mode) -> tts.speak(text, mode, null, UUID.randomUUID().toString()) }
    }

    fun speak(text: String, urgentPriority: Boolean = false) {
        if (text.isBlank()) return
        val mode = if (urgentPriority) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        synchronized(pending) {
            if (!isReady) {
                if (urgentPriority) pending.clear()
                pending += text to mode
                return
            }
        }
        tts.speak(text, mode, null, UUID.randomUUID().toString())
    }

    /** Alerts wait their turn behind what is being said. */
    fun speakVoiceAlert(text: String) = speak(text)

    fun shutdown() {
        synchronized(pending) {
            isReady = false
            pending.clear()
        }
        tts.stop()
        tts.shutdown()
        synchronized(Companion) { if (instance === this) instance = null }
    }

    companion object {
        private const val TAG = "TextToSpeechManager"
        private var instance: TextToSpeechManager? = null

        fun getInstance(context: Context): TextToSpeechManager = synchronized(this) {
            instance ?: TextToSpeechManager(context).also { instance = it }
        }
    }
}
