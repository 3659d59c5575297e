/*
 * Speaks Portuguese delivery and route alerts through Android TextToSpeech as one process-wide
 * instance, ducking other audio while each utterance plays. The engine starts up asynchronously,
 * so text given to speak before onInit succeeds is held in a pending queue. After onInit succeeds,
 * the queue is drained one item per utterance from the progress listener's onDone/onError
 * callbacks. The announce methods map enum cases to fixed sentence templates and always interrupt
 * whatever is playing. State flows expose readiness, speaking, headset, rate and the latest alert
 * text to observers.
 */
package com.example

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * DeliveryAudioNotificationService: Sistema de Mixagem de Áudio para Direção (Olhos na Estrada).
 * Formata e emite respostas de voz Text-To-Speech (TTS) diretamente via headsets e fones Bluetooth
 * em português brasileiro (pt-BR). Ideal para mudanças de fila de pedidos e atualização de rotas
 * sem exigir interação tátil.
 */
class DeliveryAudioNotificationService private constructor(private val context: Context) : TextToSpeech.OnInitListener {

    private val TAG = "DeliveryAudioService"
    /**
     * onInit tries this locale first and switches to the device default only when pt-BR data is
     * missing or unsupported.
     */
    private val PT_BR = Locale("pt", "BR")

    /**
     * Stays null if the constructor threw, and becomes null after destroy; speak and setSpeechRate
     * then do nothing with the engine.
     */
    private var textToSpeech: TextToSpeech? = null
    /**
     * A null from the safe cast makes the headset check and both audio focus methods return early.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Set true only by a successful onInit and reset by a failed init or destroy; speak uses it to
     * choose between queuing and calling the engine.
     */
    private val _isTtsReady = MutableStateFlow(false)
    val isTtsReady: StateFlow<Boolean> = _isTtsReady.asStateFlow()

    /**
     * Set true by onStart and set false by onDone, onError and stopSpeaking.
     */
    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    /**
     * Refreshed only when checkHeadsetStatus runs, so it can go stale until the next call.
     */
    private val _isHeadsetConnected = MutableStateFlow(false)
    val isHeadsetConnected: StateFlow<Boolean> = _isHeadsetConnected.asStateFlow()

    /**
     * Holds the last text accepted by speak, including text that is only queued.
     */
    private val _lastVoiceAlert = MutableStateFlow("Sistema de áudio em prontidão nos fones")
    val lastVoiceAlert: StateFlow<String> = _lastVoiceAlert.asStateFlow()

    // Alterna entre modo operacional de voz completo ou silencioso
    private val _isEyesOnRoadModeEnabled = MutableStateFlow(true)
    /**
     * While false, speak drops text without queuing or recording it.
     */
    val isEyesOnRoadModeEnabled: StateFlow<Boolean> = _isEyesOnRoadModeEnabled.asStateFlow()

    // Velocidade da fala otimizada para motoristas (1.2x = rápido, objetivo e seguro)
    private val _speechRate = MutableStateFlow(1.2f)
    /**
     * The initial 1.2 is applied in onInit; later values come through setSpeechRate.
     */
    val speechRate: StateFlow<Float> = _speechRate.asStateFlow()

    // Fila encadeada para enfileirar avisos sequenciais em interrupções curtas
    private val pendingSpeechQueue = ConcurrentLinkedQueue<String>()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Foco de áudio transitório que atenua músicas ou podcasts brevemente
    private var audioFocusRequest: AudioFocusRequest? = null
    @Volatile private var lastUtteranceId: String? = null

    /**
     * Creating the engine only starts initialization, so isTtsReady is still false when init
     * returns and early speak calls are queued.
     */
    init {
        initializeTts()
        checkHeadsetStatus()
    }

    /**
     * If construction throws, onInit never runs, isTtsReady stays false, and speak keeps queuing.
     */
    private fun initializeTts() {
        try {
            textToSpeech = TextToSpeech(context, this)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao instanciar TextToSpeech: ${e.message}")
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Guard in case the engine reference was cleared before this callback arrived.
            val tts = textToSpeech ?: return
            val langResult = tts.setLanguage(PT_BR)

            // Any other result keeps pt-BR as the active language.
            when (langResult) {
                TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                    // Fallback seguro para o idioma principal padrão do dispositivo se pt-BR não estiver disponível
                    tts.setLanguage(Locale.getDefault())
                }
            }

            // Configura o tom e velocidade da fala de acordo com as preferências do usuário
            tts.setSpeechRate(_speechRate.value)
            tts.setPitch(1.05f) // Tom levemente alegre e caloroso, agradável de ouvir ao dirigir

            // Adiciona atributos de áudio para direcionar a saída imediatamente para telefone ou fones Bluetooth
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) // Marcado como guia de navegação
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Tags speech with the same usage and content type as the focus request, so the system
            // treats both as navigation guidance.
            tts.setAudioAttributes(audioAttributes)

            // Monitorador de progresso da fala para liberar a fila de reprodução
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // These callbacks arrive on an engine thread, not the caller's thread.
                override fun onStart(utteranceId: String?) {
                    _isSpeaking.value = true
                }

                // Pulling the next pending item here chains queued messages one after another;
                // focus is released only when the last utterance handed to the engine ends, as
                // the request is shared with utterances still queued behind this one.
                override fun onDone(utteranceId: String?) {
                    _isSpeaking.value = false
                    if (utteranceId == lastUtteranceId) releaseAudioFocus()
                    processNextInQueue()
                }

                // Handled like onDone so that a failed utterance neither keeps focus held nor
                // stalls the pending queue.
                override fun onError(utteranceId: String?) {
                    _isSpeaking.value = false
                    if (utteranceId == lastUtteranceId) releaseAudioFocus()
                    processNextInQueue()
                }
            })

            // Must be set before the drain below; otherwise speak would put the polled message
            // straight back into the queue.
            _isTtsReady.value = true
            Log.i(TAG, "🟢 DeliveryAudioNotificationService pronto em Português-BR")
            
            // Verifica se ficaram mensagens na fila durante a inicialização
            processNextInQueue()
        } else {
            Log.e(TAG, "Falha na inicialização do TextToSpeech: status=$status")
            _isTtsReady.value = false
        }
    }

    /**
     * Verifica o status de conexão física ou Bluetooth dos fones de ouvido.
     */
    fun checkHeadsetStatus() {
        // Counts a wired headset, an A2DP device or an SCO link as connected.
        val am = audioManager ?: return
        val isWired = am.isWiredHeadsetOn
        val isBluetooth = am.isBluetoothA2dpOn || am.isBluetoothScoOn

        _isHeadsetConnected.value = isWired || isBluetooth
    }

    /**
     * Emite a reprodução de texto falado, ou enfileira o texto até o TTS ficar pronto.
     */
    fun speak(text: String, flushQueue: Boolean = true) {
        // The mode check comes first, so disabled mode also leaves lastVoiceAlert unchanged.
        if (!_isEyesOnRoadModeEnabled.value) return
        if (text.isBlank()) return

        _lastVoiceAlert.value = text

        // With flushQueue true, earlier pending text is discarded. For example, three
        // default-flush calls before init leave only the third message queued.
        if (!_isTtsReady.value) {
            if (flushQueue) {
                pendingSpeechQueue.clear()
            }
            pendingSpeechQueue.offer(text)
            // onInit may have drained the queue between the check above and this offer.
            if (_isTtsReady.value) processNextInQueue()
            return
        }

        // Focus is requested on every utterance and given back by the listener when that utterance
        // ends.
        requestAudioFocus()

        val tts = textToSpeech ?: return
        // QUEUE_FLUSH cuts off whatever the engine is saying or has queued; QUEUE_ADD plays after
        // it.
        val queueMode = if (flushQueue) {
            TextToSpeech.QUEUE_FLUSH
        } else {
            TextToSpeech.QUEUE_ADD
        }

        // The engine needs an id to fire progress callbacks; the listener compares it with the
        // last one given, to keep focus while a later utterance waits.
        val utteranceId = "delivery_alert_${System.currentTimeMillis()}"
        lastUtteranceId = utteranceId
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) // Volume máximo da fala
        }

        tts.speak(text, queueMode, params, utteranceId)
    }

    /**
     * Discorre sobre mudanças ocorridas no empilhamento ou fila de pedidos simultâneos.
     */
    fun announceQueueChange(
        changeType: QueueChangeType,
        appName: String,
        restaurant: String,
        extraDetails: String = ""
    ) {
        // Only the added-order case uses extraDetails, and the expiration case does not use
        // restaurant.
        val message = when (changeType) {
            QueueChangeType.ORDER_ADDED_TO_STACK -> {
                "Atenção piloto: novo pedido da $appName adicionado à sua fila. Coleta no $restaurant. $extraDetails"
            }
            QueueChangeType.ORDER_CANCELLED -> {
                "Alerta na fila: a entrega da $appName no $restaurant foi cancelada. Mantenha os olhos na pista."
            }
            QueueChangeType.PICKUP_SEQUENCE_CHANGED -> {
                "Mudança na fila de cozinha: prioridade alterada. Retire primeiro no $restaurant para manter a temperatura."
            }
            QueueChangeType.EXPIRATION_WARNING -> {
                "Atenção: oferta da $appName expirando em dez segundos."
            }
        }
        
        // Flushing lets a new queue event interrupt any alert already playing.
        speak(message, flushQueue = true)
    }

    /**
     * Emite notificações de áudio sobre modificações críticas de rota e tráfego.
     */
    fun announceRouteChange(
        reason: RouteChangeReason,
        targetName: String,
        deviationKmOrMeters: String = ""
    ) {
        // The distance string is inserted verbatim, so the caller supplies its units. The
        // recalculation case ignores it, and the detour case ignores targetName.
        val message = when (reason) {
            RouteChangeReason.TRAFFIC_DETOUR_AVOIDED -> {
                "Rota recalculada: atalho pelo corredor viário ativado, economizando $deviationKmOrMeters de congestionamento."
            }
            RouteChangeReason.RECALCULATED_AFTER_CANCELLATION -> {
                "Rota atualizada: seguindo direto para $targetName com trajeto individual sem desvios."
            }
            RouteChangeReason.HAZE_CORRIDOR_SHORTCUT -> {
                "Trajeto otimizado: desvio de apenas $deviationKmOrMeters para a entrega em $targetName."
            }
            RouteChangeReason.APPROACHING_STOP -> {
                "Atenção: aproximação da parada em $targetName a $deviationKmOrMeters. Reduza com segurança."
            }
        }
        speak(message, flushQueue = true)
    }

    /**
     * On enable, the flag is set before speak is called, because speak would drop the confirmation
     * while the mode is still off. Disabling stops playback but leaves pendingSpeechQueue
     * untouched.
     */
    fun toggleEyesOnRoad(enabled: Boolean) {
        _isEyesOnRoadModeEnabled.value = enabled
        if (!enabled) {
            stopSpeaking()
        } else {
            speak("Modo olhos na estrada ativado nos fones de ouvido.")
        }
    }

    fun setSpeechRate(rate: Float) {
        // Clamped: 2.0 becomes 1.5 and 0.5 becomes 0.9. The value is stored even without an
        // engine, so a later onInit picks it up.
        val newRate = rate.coerceIn(0.9f, 1.5f)
        _speechRate.value = newRate
        textToSpeech?.setSpeechRate(newRate)
    }

    /**
     * Stops current and engine-queued speech; any exception is swallowed, which also skips the
     * state reset.
     */
    fun stopSpeaking() {
        try {
            textToSpeech?.stop()
            _isSpeaking.value = false
            releaseAudioFocus()
        } catch (e: Exception) {
            // Silencioso
        }
    }

    /**
     * Moves one message per call and uses QUEUE_ADD so it does not cut off audio; the following
     * onDone moves the next one.
     */
    private fun processNextInQueue() {
        val nextMsg = pendingSpeechQueue.poll() ?: return
        speak(nextMsg, flushQueue = false)
    }

    /**
     * Foca a mixagem de voz momentaneamente atenuando as mídias do celular.
     */
    private fun requestAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, so abandonAudioFocusRequest receives the same
            // object that was requested.
            if (audioFocusRequest == null) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                    
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .build()
            }
            audioFocusRequest?.let { am.requestAudioFocus(it) }
        } else {
            // Before API 26, focus is requested on the notification stream without a listener.
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )
        }
    }

    /**
     * Releases on the same API path that requestAudioFocus used.
     */
    private fun releaseAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
        }
    }

    /**
     * getInstance keeps returning this object afterwards, and nothing recreates the engine. Later
     * speak calls therefore only fill the pending queue.
     */
    fun destroy() {
        try {
            stopSpeaking()
            textToSpeech?.shutdown()
            textToSpeech = null
            _isTtsReady.value = false
        } catch (e: Exception) {
            // Silencioso
        }
    }

    /**
     * Each case selects one fixed sentence in announceQueueChange.
     */
    enum class QueueChangeType {
        ORDER_ADDED_TO_STACK,    // Múltiplos pedidos (Stacked)
        ORDER_CANCELLED,         // Cancelamento no meio da corrida
        PICKUP_SEQUENCE_CHANGED, // Troca na ordem hierárquica de restaurantes coleta
        EXPIRATION_WARNING       // Falta pouco tempo para aceitar/rejeitar
    }

    /**
     * Each case selects one fixed sentence in announceRouteChange.
     */
    enum class RouteChangeReason {
        TRAFFIC_DETOUR_AVOIDED,
        RECALCULATED_AFTER_CANCELLATION,
        HAZE_CORRIDOR_SHORTCUT,
        APPROACHING_STOP
    }

    companion object {
        @Volatile
        private var INSTANCE: DeliveryAudioNotificationService? = null

        /**
         * Double-checked locking with the volatile field creates only one instance. It keeps the
         * application context, so the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): DeliveryAudioNotificationService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = DeliveryAudioNotificationService(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
