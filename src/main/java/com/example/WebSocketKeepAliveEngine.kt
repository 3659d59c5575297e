/*
 * Keeps one process-wide OkHttp WebSocket open to a telemetry endpoint built from saved
 * preferences. While connected it sends location and battery heartbeats, and after a close or
 * failure it reconnects with capped exponential delays. Control starts in connect() and moves into
 * the listener callbacks. onOpen resets the attempt counter and starts the heartbeat coroutine,
 * while onClosed and onFailure stop it and call scheduleAutoReconnect, which later calls connect()
 * again. The connection state flow is the shared gate, and isUserExplicitDisconnect, set by
 * disconnect(), turns off every automatic reconnection path until connect() or forceReconnect()
 * clears it.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Gerenciador de conexões WebSocket para pushes e Keep-Alive.
 * 
 * Funcionalidades:
 * - Conexão ativa constante (ping do protocolo WebSocket e heartbeats de telemetria).
 * - Reconexão automática com retardo exponencial quando a conexão cai.
 * - Ao detectar que a internet voltou, reconecta se não estiver conectado.
 * - Envio de metadados de telemetria ao servidor (Bateria, Velocidade, Lat/Lng).
 */
class WebSocketKeepAliveEngine(private val context: Context) {

    companion object {
        private const val TAG = "WebSocketKeepAlive"
        // URL padrão do endpoint de telemetria
        private const val DEFAULT_WS_ENDPOINT = "wss://radar.example/ws/telemetry"
        
        /**
         * Heartbeat cadence of the coroutine loop, separate from the 15-second protocol-level ping
         * set on the client below.
         */
        private const val HEARTBEAT_INTERVAL_MS = 20_000L // 20 segundos
        /**
         * Cap in seconds on the backoff delay; scheduleAutoReconnect applies it before the
         * caller's minimum, so a larger minDelaySec still wins.
         */
        private const val MAX_RECONNECT_DELAY_SEC = 30L

        // Singleton
        @Volatile
        private var INSTANCE: WebSocketKeepAliveEngine? = null

        /**
         * Double-checked locking over the volatile field gives one engine per process, and only
         * the application context is kept, so an Activity passed here is not retained.
         */
        fun getInstance(context: Context): WebSocketKeepAliveEngine {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebSocketKeepAliveEngine(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // Escopo de corrotinas em IO
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    
    /**
     * A zero read timeout means OkHttp never times out waiting for frames; liveness is judged by
     * the ping interval instead, which fails the socket through onFailure when a pong does not
     * return.
     */
    private var client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS) // Ping no nível do protocolo WebSocket
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // Infinito para mantê-lo alive permanentemente
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Socket from the latest connect(); forceReconnect and disconnect clear it.
     */
    private var webSocket: WebSocket? = null
    
    // Estados reativos do Socket
    private val _connectionState = MutableStateFlow<SocketConnectionState>(SocketConnectionState.Disconnected)
    /**
     * Moves through Disconnected, Connecting, Connected, Reconnecting(attempt, delay) and
     * Error(message), driven by connect(), the listener and scheduleAutoReconnect.
     */
    val connectionState: StateFlow<SocketConnectionState> = _connectionState.asStateFlow()

    /**
     * Wall-clock milliseconds of the last heartbeat the socket accepted; stays 0 until the first
     * accepted send.
     */
    private val _lastHeartbeatTimestamp = MutableStateFlow<Long>(0L)
    val lastHeartbeatTimestamp: StateFlow<Long> = _lastHeartbeatTimestamp.asStateFlow()

    /**
     * Counts every text frame, whether or not it parses as JSON.
     */
    private val _receivedMessagesCount = MutableStateFlow<Int>(0)
    val receivedMessagesCount: StateFlow<Int> = _receivedMessagesCount.asStateFlow()

    private val _lastReceivedMessage = MutableStateFlow<String>("")
    val lastReceivedMessage: StateFlow<String> = _lastReceivedMessage.asStateFlow()

    // Controle de Reconexão Inteligente
    private var reconnectAttempt = 0
    @Volatile
    private var socketGeneration = 0
    /**
     * Pending delayed reconnect; connect, forceReconnect, disconnect and scheduleAutoReconnect
     * cancel it, so at most one waits at a time.
     */
    private var reconnectJob: Job? = null
    /**
     * Running heartbeat loop, or null when stopped.
     */
    private var heartbeatJob: Job? = null
    /**
     * Read by onClosed, onFailure, the reconnect job and the network callback; connect() and
     * forceReconnect() set it back to false.
     */
    var isUserExplicitDisconnect = false // Indica desconexão intencional (NÃO deve tentar reconectar)

    init {
        // Runs at construction, so connectivity is watched from the first getInstance call, before
        // any connect.
        registerNetworkCallback()
    }

    /**
     * Tenta estabelecer a conexão com o WebSocket do Sistema Radar Delivery.
     * Synchronized, so the network callback and the reconnect job cannot both pass the state check.
     */
    @Synchronized
    fun connect() {
        // Makes connect idempotent while a handshake is in flight or a socket is open;
        // Reconnecting, Error and Disconnected all pass through.
        if (_connectionState.value is SocketConnectionState.Connected || _connectionState.value is SocketConnectionState.Connecting) {
            return
        }

        // Connecting again clears an earlier explicit disconnect and re-enables automatic
        // reconnection.
        isUserExplicitDisconnect = false
        reconnectJob?.cancel()

        // 1. Resolução da URL WebSocket a partir das preferências
        val wsUrl = resolveWebSocketUrl()
        Log.i(TAG, "🔌 Conectando ao WebSocket da VPS: $wsUrl")

        // Set before newWebSocket, because the handshake finishes asynchronously and the guard
        // above must already block overlapping calls.
        _connectionState.value = SocketConnectionState.Connecting

        // 2. Construção da Request com Identificação de App
        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("User-Agent", "RadarDeliveryCoordinator-AndroidKeepAlive/1.0")
            .build()

        // Returns at once; the outcome arrives later on the listener, on an OkHttp thread.
        webSocket = client.newWebSocket(request, createSocketListener())
    }

    /**
     * Monta a URL correta dependendo do endpoint configurado nas preferências.
     */
    private fun resolveWebSocketUrl(): String {
        // A missing or null stored value falls back to the default host.
        val prefs = context.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE)
        
        // Verifica se há host de produção customizado configurado pelo usuário
        val hostUrl = prefs.getString("pref_server_url", "https://radar.example") ?: "https://radar.example"
        
        // Converte HTTP/HTTPS para WS/WSS
        val baseUrl = hostUrl.trimEnd('/')
        // A stored https value with a trailing slash loses the slash, takes the wss scheme and
        // then gains the telemetry path; a value with no scheme passes through unchanged.
        val wsBaseUrl = baseUrl.replace("https://", "wss://").replace("http://", "ws://")
        
        return "$wsBaseUrl/ws/telemetry"
    }

    /**
     * Listener padrão que gerencia eventos de vida do socket (Abertura, Mensagens, Fechamento e Falhas).
     */
    private fun createSocketListener(): WebSocketListener {
        // Each connect() takes a new generation; open, close and failure callbacks of a socket
        // that a later connect() replaced are ignored.
        val generation = ++socketGeneration
        return object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation != socketGeneration) return
                Log.i(TAG, "🟢 WebSocket conectado com sucesso na VPS Hostinger! (Status: ${response.code})")
                // Reset only on a successful open, so the backoff keeps growing across
                // back-to-back failed attempts.
                reconnectAttempt = 0
                _connectionState.value = SocketConnectionState.Connected()
                
                // Inicia o ciclo de Heartbeats de telemetria
                startHeartbeatLoop()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "📩 Mensagem recebida via WebSocket: $text")
                _receivedMessagesCount.value += 1
                _lastReceivedMessage.value = text

                // The counter and last message are updated before parsing, so frames that are not
                // JSON are still recorded.
                processServerMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "⚠️ WebSocket fechando pelo servidor (code $code): $reason")
                // Answers the server's close with normal code 1000 to finish the close handshake,
                // after which onClosed runs and reconnection is scheduled.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "🔴 WebSocket encerrado (code $code): $reason")
                if (generation != socketGeneration) return
                stopHeartbeatLoop()
                _connectionState.value = SocketConnectionState.Disconnected

                // After disconnect() the flag is true, so a close it started does not schedule a
                // reconnect.
                if (!isUserExplicitDisconnect) {
                    scheduleAutoReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val statusCode = response?.code
                Log.w(TAG, "❌ Falha na conexão WebSocket: ${t.message} (Resp: $statusCode)")
                // A response is present when the handshake itself failed; closing it releases the
                // body, and any error while closing is ignored.
                if (response != null) {
                    try {
                        response.close()
                    } catch (e: Exception) {
                    }
                }
                if (generation != socketGeneration) return
                stopHeartbeatLoop()
                _connectionState.value = SocketConnectionState.Error(t.message ?: "Falha de rede")

                if (!isUserExplicitDisconnect) {
                    // Se recebemos 404 ou 410, o socket de produção NÃO existe. Não insiste demais.
                    val customDelayForFallback = if (statusCode == 404 || statusCode == 410) 300L else 0L
                    scheduleAutoReconnect(minDelaySec = customDelayForFallback)
                }
            }
        }
    }

    /**
     * Volatile because the IO-dispatched loop and outside callers of sendTelemetryHeartbeat both
     * read and write it.
     */
    @Volatile
    private var lastTelemetryPushMs = 0L

    /**
     * Inicia o Loop de Heartbeat Ativo.
     * Enviamos pacotes leves de telemetria para a VPS a cada 20 segundos.
     */
    private fun startHeartbeatLoop() {
        // Cancelling first keeps a single loop running when onOpen fires again for a new socket.
        stopHeartbeatLoop()
        heartbeatJob = scope.launch {
            while (isActive) {
                // The first heartbeat goes out right after open, then one every 20 seconds until
                // the job is cancelled.
                sendTelemetryHeartbeat()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun stopHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Envia dados essenciais de status do celular da entregadora para a VPS da Hostinger.
     */
    fun sendTelemetryHeartbeat() {
        val socket = webSocket ?: return
        if (_connectionState.value !is SocketConnectionState.Connected) return

        // 1. Throttling interno (obriga a no mínimo 5s de intervalo entre pushes)
        val now = System.currentTimeMillis()
        // Example: the loop sends at 0 s and an outside call at 3 s is dropped, while the loop's
        // next tick at 20 s passes. The stamp is taken before sending, so a failed send still
        // blocks others for 5 seconds.
        if (now - lastTelemetryPushMs < 5_000L) return
        lastTelemetryPushMs = now

        try {
            // Pega status atual do GPS e Localização customizado
            val state = LocationService.globalLocationState.value
            val batPercent = getBatteryPercentage()

            val payload = JSONObject().apply {
                put("type", "PING_TELEMETRY")
                put("timestamp", System.currentTimeMillis())
                put("latitude", state.latitude)
                put("longitude", state.longitude)
                put("speedKmh", state.currentSpeedKmh)
                put("accuracy", state.accuracyMeters)
                put("batteryPercent", batPercent)
                put("isSafetyLockActive", state.isSafetyLockActive)
                put("isLowPowerProtected", true)
            }

            // OkHttp's send returns false when the socket is closing or closed or its outgoing
            // queue is full; only an accepted frame updates the heartbeat timestamp.
            val success = socket.send(payload.toString())
            if (success) {
                _lastHeartbeatTimestamp.value = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao enviar telemetria no WebSocket: ${e.message}")
        }
    }

    private fun getBatteryPercentage(): Int {
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            // Falls back to 100 when the service is missing or the call throws.
            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100
        } catch (e: Exception) {
            100
        }
    }

    /**
     * Lógica de Reconexão Inteligente. Dobra o tempo de espera (backoff) a cada tentativa.
     */
    private fun scheduleAutoReconnect(minDelaySec: Long = 0L) {
        reconnectJob?.cancel()
        reconnectAttempt += 1

        // Example: attempt 1 gives 1 shl 1 = 2 s, and attempt 4 gives 16 s. From attempt 5 onward
        // the shift stays at 5, giving 32, which the next line caps at 30, so delays run 2, 4, 8,
        // 16, 30, 30.
        val baseDelaySec = 1L shl minOf(reconnectAttempt, 5) // 2, 4, 8, 16, 32 segundos
        val finalDelaySec = maxOf(minOf(baseDelaySec, MAX_RECONNECT_DELAY_SEC), minDelaySec)

        Log.i(TAG, "🔄 Agendando reconexão do WebSocket (tentativa $reconnectAttempt) em $finalDelaySec segundos...")
        // Observers see the attempt number and the chosen delay while waiting.
        _connectionState.value = SocketConnectionState.Reconnecting(reconnectAttempt, finalDelaySec)

        reconnectJob = scope.launch {
            delay(finalDelaySec * 1000L)
            // The flag is checked again after the wait as a second guard against an explicit
            // disconnect made meanwhile.
            if (isActive && !isUserExplicitDisconnect) {
                // connect() returns early if another path has already reached Connecting or
                // Connected.
                connect()
            }
        }
    }

    /**
     * Processa mensagens enviadas pela VPS; alertas de oferta são anunciados por voz, com o som e
     * a vibração da oferta.
     */
    private fun processServerMessage(jsonText: String) {
        try {
            // Malformed JSON throws and is caught below, so plain-text frames are ignored.
            val json = JSONObject(jsonText)
            // optString gives an empty string when type is absent, so only OFFER_ALERT frames lead
            // to any action.
            when (json.optString("type")) {
                "OFFER_ALERT" -> {
                    val restaurant = json.optString("restaurant", "Nova Oferta")
                    val value = json.optDouble("value", 0.0)
                    val distance = json.optDouble("distanceKm", 0.0)
                    
                    // Avisa por voz
                    TextToSpeechManager.getInstance(context).speakVoiceAlert(
                        "Alerta relâmpago via WebSocket: $restaurant, R$ ${String.format(Locale.US, "%.2f", value)}"
                    )
                    // Toca o som e a vibração da oferta, nos ajustes salvos do piloto
                    val offer = RadarOffer(
                        id = json.optString("id", "ws_${System.currentTimeMillis()}"),
                        appName = json.optString("appName", "Radar"),
                        restaurant = restaurant,
                        value = value,
                        distanceKm = distance
                    )
                    CustomSoundPlayer.playOfferSound(context, offer)
                    HapticFeedbackEngine.getInstance(context).classifyAndVibrate(value, distance, !offer.neuralDecision.isAccept, offer.appName)
                }
            }
        } catch (e: Exception) {
            // Mensagem pura de string, sem parse de JSON
        }
    }

    /**
     * Monitora a conectividade e reconecta o WebSocket quando a internet volta.
     */
    private fun registerNetworkCallback() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Matches any network that offers internet capability.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager?.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "🌐 Conectividade com Internet restabelecida. Checando WebSocket...")
                    // onAvailable can fire once for each network that appears; the guard inside
                    // connect() stops the duplicates.
                    if (!isUserExplicitDisconnect && _connectionState.value !is SocketConnectionState.Connected) {
                        connect()
                    }
                }

                // Only logs; a dropped socket still reports through its own onFailure path.
                override fun onLost(network: Network) {
                    Log.w(TAG, "⚠️ Conexão de dados perdida momentaneamente.")
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "Não foi possível registrar NetworkCallback: ${e.message}")
        }
    }

    /**
     * Força o fechamento e reconexão do Socket.
     */
    fun forceReconnect() {
        isUserExplicitDisconnect = false
        reconnectJob?.cancel()
        // Normal closure code 1000; the reference is dropped so no later call uses this socket.
        webSocket?.close(1000, "Forçando reconexão manual")
        webSocket = null
        // Cleared so connect() does not take the closed socket's Connected state for a live one.
        _connectionState.value = SocketConnectionState.Disconnected
        connect()
    }

    /**
     * Desconecta o WebSocket de forma definitiva.
     */
    fun disconnect() {
        // Set first, so the onClosed triggered by the close below finds it true and skips
        // reconnecting.
        isUserExplicitDisconnect = true
        reconnectJob?.cancel()
        stopHeartbeatLoop()
        webSocket?.close(1000, "Desconexão solicitada pelo usuário")
        webSocket = null
        // The state is set here directly instead of waiting for onClosed, so observers see
        // Disconnected at once.
        _connectionState.value = SocketConnectionState.Disconnected
        Log.i(TAG, "WebSocket desconectado voluntariamente.")
    }
}
