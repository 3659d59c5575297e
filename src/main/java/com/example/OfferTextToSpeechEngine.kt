/*
 * Speaks offer verdicts through the app's shared voice, taking TextToSpeech's queue modes:
 * QUEUE_FLUSH cuts what is being said, QUEUE_ADD waits its turn.
 */
package com.example

import android.content.Context
import android.speech.tts.TextToSpeech

class OfferTextToSpeechEngine private constructor(private val context: Context) {
    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_ADD) =
        TextToSpeechManager.getInstance(context).speak(text, urgentPriority = queueMode == TextToSpeech.QUEUE_FLUSH)

    companion object {
        private var instance: OfferTextToSpeechEngine? = null

        fun getInstance(context: Context): OfferTextToSpeechEngine = synchronized(this) {
            instance ?: OfferTextToSpeechEngine(context.applicationContext).also { instance = it }
        }
    }
}
