/*
 * The rider's voice in the cockpit: an engine of its own, created with the activity and shut down
 * with it. announceNewOffer reads a new offer aloud and keeps what it said as lastOfferSummary,
 * which the radar card shows.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

class NeuralVoiceManager(context: Context) {
    private val voice = TextToSpeechManager(context)

    var lastOfferSummary by mutableStateOf<SpokenOfferSummary?>(null)
        private set

    fun speak(text: String) = voice.speak(text)

    /** decision is the engine's verdict text; "accept", in any case, is read as a recommendation. */
    fun announceNewOffer(
        appName: String,
        restaurant: String,
        value: Double,
        distanceKm: Double,
        gainPerKm: Double,
        decision: String
    ): SpokenOfferSummary {
        val ptBr = Locale("pt", "BR")
        val isGoodDeal = decision.equals("accept", ignoreCase = true)
        val text = "Nova oferta $appName, $restaurant: " +
            String.format(ptBr, "%.2f reais por %.1f quilômetros, %.2f reais por quilômetro. ", value, distanceKm, gainPerKm) +
            if (isGoodDeal) "Recomendo aceitar." else "Recomendo recusar."
        val summary = SpokenOfferSummary(appName, restaurant, value, distanceKm, gainPerKm, isGoodDeal, text)
        lastOfferSummary = summary
        speak(text)
        return summary
    }

    fun shutdown() = voice.shutdown()
}
