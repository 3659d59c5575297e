/*
 * The rider's voice in the cockpit: an engine of its own, created with the activity and shut down
 * with it. announceNewOffer reads a new offer aloud and keeps what it said as lastOfferSummary,
 * which the radar card shows. While listening is on, Android's SpeechRecognizer hears the rider
 * (RECORD_AUDIO), voiceState keeps the listening state, and each recognised phrase that the phrase
 * table maps to a command is published on voiceCommands with its text; any other phrase is said
 * back as not understood. reply speaks the cockpit's answer and keeps it as lastReply.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class NeuralVoiceManager(private val context: Context) {
    private val voice = TextToSpeechManager(context)

    var lastOfferSummary by mutableStateOf<SpokenOfferSummary?>(null)
        private set

    /** The cockpit's last spoken answer to a voice command. */
    var lastReply by mutableStateOf<String?>(null)
        private set

    private val _voiceState = MutableStateFlow(VoiceCommandState(isPermissionGranted = hasMicrophonePermission()))
    val voiceState: StateFlow<VoiceCommandState> = _voiceState.asStateFlow()

    private val _voiceCommands = MutableSharedFlow<Pair<VoiceActionCommand, String>>(extraBufferCapacity = 16)
    val voiceCommands: SharedFlow<Pair<VoiceActionCommand, String>> = _voiceCommands.asSharedFlow()

    private var recognizer: SpeechRecognizer? = null

    fun speak(text: String) = voice.speak(text)

    fun reply(text: String) {
        lastReply = text
        speak(text)
    }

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

    private fun hasMicrophonePermission() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** The answer to the RECORD_AUDIO request; a refusal is kept as the state's error. */
    fun onPermissionResult(granted: Boolean) {
        _voiceState.value = _voiceState.value.copy(
            isPermissionGranted = granted,
            errorMessage = if (granted) null else "Permissão do microfone negada: comandos de voz desligados."
        )
    }

    /** Starts hearing the rider; without the microphone permission it only reports the refusal. */
    fun startListening() {
        if (!hasMicrophonePermission()) {
            onPermissionResult(false)
            return
        }
        _voiceState.value = _voiceState.value.copy(isListening = true, isPermissionGranted = true, errorMessage = null)
        listen()
    }

    private fun listen() {
        val engine = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        engine.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        )
    }

    fun stopListening() {
        recognizer?.destroy()
        recognizer = null
        _voiceState.value = _voiceState.value.copy(isListening = false, rmsDb = 0f, audioLevelFraction = 0f)
    }

    /** Maps a recognised phrase to its command, or publishes nothing and says it was not understood. */
    fun handleRecognizedText(text: String) {
        val command = parseVoiceCommand(text)
        _voiceState.value = _voiceState.value.copy(
            lastRecognizedText = text,
            detectedCommand = command,
            errorMessage = if (command == null) "Comando não reconhecido: \"$text\"" else null
        )
        if (command == null) reply("Não entendi \"$text\". Diga ajuda para ouvir os comandos.")
        else _voiceCommands.tryEmit(command to text)
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) {
            // The recognizer reports about -2 dB in silence and up to 10 dB for a loud voice.
            _voiceState.value = _voiceState.value.copy(rmsDb = rmsdB, audioLevelFraction = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
        }
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onResults(results: Bundle?) {
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { handleRecognizedText(it) }
            listenAgain()
        }

        override fun onError(error: Int) {
            when (error) {
                // Silence or an unmatched sound: keep hearing.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> listenAgain()
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { stopListening(); onPermissionResult(false) }
                else -> {
                    stopListening()
                    _voiceState.value = _voiceState.value.copy(errorMessage = "Reconhecimento de voz indisponível (erro $error).")
                }
            }
        }
    }

    /** The recognizer stops after each phrase; it hears the next one while listening is on. */
    private fun listenAgain() {
        if (_voiceState.value.isListening) listen()
    }

    fun shutdown() {
        stopListening()
        voice.shutdown()
    }
}

private val platformWords = listOf(
    "ifood" to (VoiceActionCommand.ACCEPT_IFOOD to VoiceActionCommand.DECLINE_IFOOD),
    "rappi" to (VoiceActionCommand.ACCEPT_RAPPI to VoiceActionCommand.DECLINE_RAPPI),
    "uber" to (VoiceActionCommand.ACCEPT_UBER to VoiceActionCommand.DECLINE_UBER),
    "99" to (VoiceActionCommand.ACCEPT_99 to VoiceActionCommand.DECLINE_99),
    "noventa e nove" to (VoiceActionCommand.ACCEPT_99 to VoiceActionCommand.DECLINE_99)
)

/**
 * The phrase table: lower case, accents dropped, "i food" read as "ifood". "Desligar" is looked
 * for before "ligar", which it contains; the decision words come last, so "radar desligar" or
 * "filtro mínimo 20" are never taken for an offer decision.
 */
fun parseVoiceCommand(text: String): VoiceActionCommand? {
    val phrase = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace("i food", "ifood").trim()
    fun has(vararg words: String) = words.any { phrase.contains(it) }
    val off = has("deslig", "desativ", "pausa", "parar")
    val on = !off && has("liga", "ativa")
    return when {
        phrase.isEmpty() -> null
        has("ajuda", "comandos") -> VoiceActionCommand.HELP
        has("foco") && off -> VoiceActionCommand.FOCUS_OFF
        has("foco") -> VoiceActionCommand.FOCUS_ON
        has("radar") && off -> VoiceActionCommand.RADAR_OFF
        has("radar") && on -> VoiceActionCommand.RADAR_ON
        has("filtro", "minimo") && has("padrao", "limpar", "resetar", "zerar") -> VoiceActionCommand.FILTER_RESET
        has("filtro", "minimo") && has("15", "quinze") -> VoiceActionCommand.FILTER_MIN_15
        has("filtro", "minimo") && has("20", "vinte") -> VoiceActionCommand.FILTER_MIN_20
        has("filtro", "minimo") && has("30", "trinta") -> VoiceActionCommand.FILTER_MIN_30
        has("mesclad", "combinad", "buscar", "procurar", "varrer") -> VoiceActionCommand.SEARCH_MERGED
        has("ganho", "ganhei", "faturamento", "turno") -> VoiceActionCommand.READ_EARNINGS
        has("saude", "sistema", "servidor") -> VoiceActionCommand.READ_HEALTH
        has("naveg", "mapa", "rota") -> VoiceActionCommand.OPEN_NAVIGATION
        has("ler", "leia", "repet", "qual") && has("oferta", "corrida") -> VoiceActionCommand.READ_OFFER
        has("aceit", "pegar") -> platformWords.firstOrNull { has(it.first) }?.second?.first ?: VoiceActionCommand.ACCEPT
        has("recus", "rejeit", "dispens") -> platformWords.firstOrNull { has(it.first) }?.second?.second ?: VoiceActionCommand.DECLINE
        else -> null
    }
}
