/*
 * Runs a started foreground service that keeps a partial wake lock, high-accuracy location updates
 * and the shared WebSocket engine alive, and shows the current speed and socket status in one
 * ongoing notification. The companion's start, stop and toggleRadarState send intents whose action
 * onStartCommand dispatches. ACTION_START promotes the service to the foreground, then starts GPS
 * and the socket, then collects socket states to refresh the notification. Each location fix flows
 * through processLocation into LocationService and is throttled into notification refreshes and
 * telemetry heartbeats. All teardown goes through stopForegroundAndSelf, from an explicit stop,
 * onTimeout or onDestroy.
 */
package com.example

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ⚡ Radar Keep-Alive Persistent Foreground Service ⚡
 *
 * Serviço em primeiro plano que mantém o radar ativo em segundo plano.
 *
 * Funcionalidades:
 * 1. FOREGROUND SERVICE Declarado: Usa o tipo LOCATION e, no Android 14+,
 *    também o DATA_SYNC.
 * 2. GPS CONTÍNUO SILENCIOSO: Rastreamento de localização de alta precisão
 *    (intervalo mínimo de 500ms) atualizando a notificação em tempo real.
 * 3. SINCRONIA WEB SOCKET KEEP-ALIVE: Mantém a conexão com a VPS e envia
 *    telemetria periodicamente.
 * 4. WAKELOCK ANTI-DOZE: Mantém a CPU ativa mesmo com a tela em repouso.
 * 5. START_STICKY: O sistema recria o serviço caso o processo seja encerrado.
 */
class RadarKeepAliveForegroundService : Service() {

    /**
     * Set in onCreate, which always runs before onStartCommand and onDestroy, so every later use
     * finds it initialised.
     */
    private lateinit var webSocketEngine: WebSocketKeepAliveEngine
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * This same callback object is passed to both requestLocationUpdates and
     * removeLocationUpdates, so it must never be replaced after setup or removal would miss the
     * active request.
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * The scope runs on the main thread, the same looper that delivers location callbacks, so the
     * fields below are only touched from one thread. SupervisorJob keeps one failed child from
     * cancelling the scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Held so a repeated ACTION_START can cancel the previous collector instead of stacking a
     * second one.
     */
    private var socketObserverJob: Job? = null

    /**
     * The -1.0 sentinel only shifts the speed delta. The first fix always refreshes anyway,
     * because the time since 0L far exceeds 4 s.
     */
    private var lastNotifiedSpeedKmh: Double = -1.0
    private var lastNotificationUpdateMs: Long = 0L
    /**
     * Starts at 0, so the first processed fix always sends a heartbeat.
     */
    private var lastWsTelemetryPushMs: Long = 0L

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The previous fix, used only to derive speed when a fix carries none.
     */
    private var lastLocation: Location? = null

    companion object {
        const val ACTION_START = "com.example.radar.START_KEEPALIVE_SERVICE"
        const val ACTION_STOP = "com.example.radar.STOP_KEEPALIVE_SERVICE"
        const val ACTION_UPDATE_NOTIFICATION = "com.example.radar.UPDATE_NOTIFICATION"
        const val NOTIFICATION_CHANNEL_ID = "channel_radar_keepalive_v2"
        /**
         * The same ID is used by startForeground and notify, so every refresh replaces the
         * foreground notification instead of adding a new one.
         */
        const val NOTIFICATION_ID = 8801

        /**
         * Lives in the companion, so observers can read it without binding. It is set true on
         * ACTION_START and false in stopForegroundAndSelf.
         */
        private val _isServiceRunning = MutableStateFlow(false)
        val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

        /** Estado global da saúde de monitoramento do Radar (Ativo ou Pausado temporariamente) */
        private val _isRadarMonitoringActive = MutableStateFlow(true)
        /**
         * Starts true and is only flipped by toggleRadarState. It is read on every notification
         * build to pick the title and the toggle label.
         */
        val isRadarMonitoringActive: StateFlow<Boolean> = _isRadarMonitoringActive.asStateFlow()

        /**
         * Dispara o serviço persistente de keep-alive.
         */
        fun start(context: Context) {
            val intent = Intent(context, RadarKeepAliveForegroundService::class.java).apply {
                action = ACTION_START
            }
            try {
                // On Android 8+, a service launched with startForegroundService must call
                // startForeground promptly, which the ACTION_START branch does first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e("RadarKeepAliveService", "Falha ao disparar RadarKeepAliveForegroundService", e)
            }
        }

        /**
         * Desativa o serviço e para de reter o radar.
         */
        fun stop(context: Context) {
            val intent = Intent(context, RadarKeepAliveForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                // Stopping goes through onStartCommand, so teardown runs on the service's main
                // thread and returns START_NOT_STICKY to keep the system from recreating it.
                context.startService(intent)
            } catch (e: Exception) {
                Log.e("RadarKeepAliveService", "Falha ao encerrar RadarKeepAliveForegroundService", e)
            }
        }

        /**
         * Alterna o status do monitoramento do radar (Ligar/Pausar) e atualiza a notificação.
         */
        fun toggleRadarState(context: Context) {
            // The flag is flipped before the notification refresh is requested, so the rebuilt
            // notification already shows the new state and the matching Pause or Resume label.
            val newState = !_isRadarMonitoringActive.value
            _isRadarMonitoringActive.value = newState

            val msg = if (newState) "Radar de ofertas ativado!" else "Radar pausado temporariamente."
            Log.i("RadarKeepAliveService", msg)
            // Vibra e anuncia por voz ao alternar o estado do radar
            try {
                // Any failure in haptics or speech is swallowed, so it never prevents the
                // notification refresh below.
                com.example.HapticFeedbackHelper.vibrateTap(context)
                com.example.TextToSpeechManager.getInstance(context).speakVoiceAlert(msg)
            } catch (_: Exception) {}

            // Pede ao serviço que atualize a notificação de forma segura
            // Only a running service has a notification to refresh; a stopped one is not started
            // for it.
            if (!_isServiceRunning.value) return
            val intent = Intent(context, RadarKeepAliveForegroundService::class.java).apply {
                action = ACTION_UPDATE_NOTIFICATION
            }
            try {
                // On Android 8+, startService from the background can throw. The flag change still
                // holds and only the visible refresh is skipped.
                context.startService(intent)
            } catch (e: Exception) {
                Log.w("RadarKeepAliveService", "Ignorando atualização de notificação em segundo plano: ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("RadarKeepAliveService", "⚡ Criando RadarKeepAliveForegroundService...")

        // The channel must exist before any notification on it is posted on Android 8+.
        createNotificationChannel()

        // Inicializa GPS api
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Pega o socket engine global
        webSocketEngine = WebSocketKeepAliveEngine.getInstance(this)

        // Adquire WakeLock contra Doze Mode
        acquireWakeLock()

        // Configura o loop contínuo de localização em background
        setupLocationCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart redelivers a null intent, which is treated as ACTION_START so the
        // sticky restart resumes GPS and the socket.
        val action = intent?.action ?: ACTION_START

        Log.d("RadarKeepAliveService", "onStartCommand com ação: $action")

        when (action) {
            ACTION_START -> {
                // Iniciar o status "fixed foreground" imediato para atender timeout rigorosos de Android 12+
                // A refused promotion stops the service, so GPS, the socket and the wake lock never
                // run outside the foreground.
                if (!startForegroundWithNotification()) {
                    stopForegroundAndSelf()
                    return START_NOT_STICKY
                }

                // Inicia GPS e Socket de Keep-Alive
                startLocationUpdates()
                webSocketEngine.connect()

                _isServiceRunning.value = true

                // Observa conexões e atualiza dinamicamente a notificação
                socketObserverJob?.cancel()
                // The previous collector is cancelled first. The notification is then rebuilt for
                // every state emitted by connectionState, and the flow's value is read again
                // inside buildKeepAliveNotification.
                socketObserverJob = serviceScope.launch {
                    webSocketEngine.connectionState.collect {
                        updateNotification()
                    }
                }
            }

            ACTION_UPDATE_NOTIFICATION -> {
                // Only reposts the notification. It does not change GPS, the socket or the wake
                // lock.
                updateNotification()
            }

            ACTION_STOP -> {
                // Returning early skips the START_STICKY return at the end of this method.
                stopForegroundAndSelf()
                return START_NOT_STICKY
            }
        }

        // sticky para reviver o processo automaticamente caso seja morto pelo Android Low-Memory Killer
        return START_STICKY
    }

    /**
     * Adquire um Partial WakeLock para impedir que o dispositivo entre em modo Doze/Soneca.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A null PowerManager leaves wakeLock null, which releaseWakeLock tolerates through
            // its safe calls.
            wakeLock = powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "RadarDelivery:KeepAliveWakeLock"
            )?.apply {
                // With reference counting off, repeated acquires never stack, and one release
                // frees the lock.
                setReferenceCounted(false)
                // Adquire o WakeLock por 6 horas no máximo
                val timeout = 6 * 60 * 60 * 1000L
                // 6 * 60 * 60 * 1000 = 21,600,000 ms. The system then releases the lock by itself
                // even if teardown never runs.
                this.acquire(timeout)
            }
            Log.i("RadarKeepAliveService", "🔋 WakeLock parcial de CPU adquirido com sucesso contra Doze Mode.")
        } catch (e: Exception) {
            Log.w("RadarKeepAliveService", "Falha ao adquirir WakeLock parcial: ${e.message}")
        }
    }

    /**
     * Libera o WakeLock de forma limpa.
     */
    private fun releaseWakeLock() {
        try {
            // Guarded by isHeld, so calling this twice, or after the timeout already released the
            // lock, does nothing.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("RadarKeepAliveService", "WakeLock liberado.")
            }
        } catch (e: Exception) {
            Log.w("RadarKeepAliveService", "Erro ao liberar WakeLock: ${e.message}")
        }
    }

    /**
     * Inicia ou anexa o status de notificação "fixed foreground service" imediato exigido pelo Android 15.
     */
    private fun startForegroundWithNotification(): Boolean {
        // Built before the try block, so the untyped fallback posts the same notification.
        val notification = buildKeepAliveNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Either the fine or the coarse grant counts, matching the check in
                // startLocationUpdates.
                val locationPermissionGranted = ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // No Android 14+ (API 34), enviamos o DATA_SYNC em conjunto com o LOCATION.
                // Em versões inferiores, mandamos apenas o LOCATION.
                var types = 0

                // The types form a bit mask. With location permission on API 34+ it is DATA_SYNC
                // or LOCATION; without it, only DATA_SYNC. On API 29 to 33 without permission it
                // stays 0 and the untyped overload is used.
                if (Build.VERSION.SDK_INT >= 34) {
                    types = types or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                }

                if (locationPermissionGranted) {
                    types = types or android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                }

                if (types != 0) {
                    startForeground(NOTIFICATION_ID, notification, types)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // For example, a type that is not allowed makes the typed call throw, and the second
            // attempt below drops the type argument. A failure there returns false.
            Log.e("RadarKeepAliveService", "Falha segura ao iniciar startForeground: ${e.message}")
            // Fallback seguro sem tipagem para não crashar o app
            try {
                startForeground(NOTIFICATION_ID, notification)
            } catch (ex: Exception) {
                return false
            }
        }
        return true
    }

    /**
     * Refresca o conteúdo dinâmico da notificação permanente.
     */
    private fun updateNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Posting with the foreground notification's ID updates it in place. A missing
        // NotificationManager silently skips the refresh.
        notificationManager?.notify(NOTIFICATION_ID, buildKeepAliveNotification())
    }

    /**
     * Constrói a UI da notificação com estilo premium.
     */
    private fun buildKeepAliveNotification(): Notification {
        // Intenção para abrir o app quando a notificação for clicada
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java).apply {
            // Because of ?: precedence, apply binds only to the MainActivity fallback, so these
            // flags are set only when the package has no launch intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 100 to 103 keep the four PendingIntents distinct.
        // FLAG_UPDATE_CURRENT reuses each one across rebuilds, and FLAG_IMMUTABLE stops receivers
        // from altering them.
        val pendingIntent = PendingIntent.getActivity(
            this,
            100,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent de ação SOS
        val sosIntent = Intent(this, RadarNotificationActionReceiver::class.java).apply {
            // The SOS and toggle actions are plain strings that RadarNotificationActionReceiver
            // matches by value.
            action = "com.example.radar.ACTION_TRIGGER_SOS"
        }
        val sosPendingIntent = PendingIntent.getBroadcast(
            this, 101, sosIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent de ação Pausar/Ligar Radar
        val toggleIntent = Intent(this, RadarNotificationActionReceiver::class.java).apply {
            action = "com.example.radar.ACTION_TOGGLE_RADAR"
        }
        val togglePendingIntent = PendingIntent.getBroadcast(
            this, 102, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent de ação Encerrar serviço
        val stopIntent = Intent(this, RadarNotificationActionReceiver::class.java).apply {
            action = RadarNotificationActionReceiver.ACTION_STOP_KEEPALIVE
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            this, 103, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Coleta a velocidade atual da Máquina Global
        val locState = LocationService.globalLocationState.value
        // The displayed speed comes from LocationService's shared state, which processLocation
        // feeds, not from lastNotifiedSpeedKmh.
        val speedKmh = locState.currentSpeedKmh
        // The German locale uses a comma as the decimal separator, so 12.34 is shown as "12,3".
        val speedFormatted = String.format(Locale.GERMANY, "%.1f", speedKmh)

        val isMonitoring = isRadarMonitoringActive.value
        val socketState = webSocketEngine.connectionState.value

        // With no else branch, every SocketConnectionState variant must have its own text here.
        val socketStatusText = when (socketState) {
            is SocketConnectionState.Connected -> "🟢 WebSocket Conectado"
            is SocketConnectionState.Connecting -> "🟡 Conectando..."
            is SocketConnectionState.Reconnecting -> "🔄 Reconectando (T${socketState.attempt})"
            is SocketConnectionState.Error -> "🔴 Socket Offline"
            is SocketConnectionState.Disconnected -> "⚪ Desconectado"
        }

        val titleStr = if (isMonitoring) {
            "🟢 RADAR PILOTO ATIVO • $speedFormatted km/h"
        } else {
            "⏸️ RADAR PAUSADO • $speedFormatted km/h"
        }

        val contentStr = "$socketStatusText • GPS Fused Contínuo"

        // trimIndent removes the common leading indentation, so each status line starts flush left
        // in the expanded view.
        val bigTextStr = """
            Velocidade atual: $speedFormatted km/h
            Monitoramento de Corridas: ${if (isMonitoring) "Ativo e Vigilante" else "Pausado"}
            Status VPS: $socketStatusText
            Proteção Anti-Morte: Ativa (CPU WakeLock + Foreground Service)
        """.trimIndent()

        // Shows the action the tap will perform, the opposite of the current state.
        val actionTitleToggle = if (isMonitoring) "⏸️ Pausar Radar" else "▶️ Retomar Radar"

        // Cria a notificação
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(titleStr)
            .setContentText(contentStr)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigTextStr))
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Impede que o usuário dispense a notificação
            .setPriority(NotificationCompat.PRIORITY_LOW) // Baixa prioridade = não toca sons nem apita
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Visível na tela de bloqueio
            .addAction(android.R.drawable.ic_dialog_alert, "🚨 SOS Silencioso", sosPendingIntent)
            .addAction(android.R.drawable.ic_media_pause, actionTitleToggle, togglePendingIntent)
            .addAction(android.R.drawable.ic_menu_view, "🏍️ Cockpit", pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "⏹️ Encerrar", stopPendingIntent)
            .build()
    }

    /**
     * Configura o callback que recebe as atualizações contínuas de localização.
     */
    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest fix in a batch is processed. Older fixes delivered together are
                // dropped.
                val loc = locationResult.lastLocation ?: return
                processLocation(loc)
            }
        }
    }

    /**
     * Processa atualizações de GPS no fundo e alimenta o LocationService Hub contínuo.
     */
    private fun processLocation(location: Location) {
        // The reported speed is in m/s, so 10 m/s * 3.6 = 36.0 km/h.
        val speedKmh = if (location.hasSpeed()) {
            (location.speed * 3.6)
        } else {
            val last = lastLocation
            if (last != null) {
                val dist = location.distanceTo(last)
                // The fix timestamps are in milliseconds, so this is the elapsed time in seconds.
                // For example, 100 m over 8 s gives 12.5 m/s, or 45.0 km/h.
                val time = (location.time - last.time) / 1000.0
                // A zero or negative elapsed time, from equal or out-of-order timestamps, gives
                // 0.0 instead of dividing by zero.
                if (time > 0) (dist / time * 3.6) else 0.0
            } else {
                0.0
            }
        }

        // Stored after the speed is derived, so the next fix without speed is measured against
        // this one.
        lastLocation = location

        // Sincroniza com a máquina de estados unificada
        try {
            // A failure in the shared state update is logged and does not stop the notification
            // and telemetry steps below.
            LocationService.updateLocationFromKeepAlive(location, speedKmh, applicationContext)
        } catch (e: Exception) {
            Log.w("RadarKeepAliveService", "Falha ao sincronizar com LocationService: ${e.message}")
        }

        // Atualiza a notificação permanente se o tempo decorrido >= 4s ou mudança de 3 km/h
        val now = System.currentTimeMillis()
        val timeDelta = now - lastNotificationUpdateMs
        val speedDelta = Math.abs(speedKmh - lastNotifiedSpeedKmh)

        // Either condition is enough. For example, a last refresh at 30 km/h 1 s ago with a new
        // fix at 33.5 km/h refreshes because 3.5 >= 3.0, while 31 km/h waits until 4 s have
        // passed.
        if (timeDelta >= 4000 || speedDelta >= 3.0) {
            lastNotificationUpdateMs = now
            lastNotifiedSpeedKmh = speedKmh
            updateNotification()
        }

        // 📡 Telemetria atrelada ao Socket Keep-Alive (dispara a cada 10 segundos)
        if (now - lastWsTelemetryPushMs >= 10000) {
            // The heartbeat only fires when a fix arrives, so with no fixes no telemetry is sent,
            // and with 500 ms fixes it still goes out at most every 10 s.
            lastWsTelemetryPushMs = now
            webSocketEngine.sendTelemetryHeartbeat()
        }
    }

    /**
     * Inicia atualizações de localização via FusedLocationProviderClient.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val hasFine = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Without either grant, the service stays in the foreground with no GPS. A later
        // ACTION_START checks the grants again.
        if (!hasFine && !hasCoarse) {
            return
        }

        try {
            // High accuracy with a 1 s desired interval. The bounds below allow fixes as often as
            // every 500 ms and after only 0.5 m of movement.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                1000L // Frequência inicial de 1 segundo
            ).apply {
                setMinUpdateIntervalMillis(500L) // Intervalo mínimo de 500 milissegundos
                setMinUpdateDistanceMeters(0.5f)
                // Delivery begins with the first fix available rather than waiting for an accurate
                // one.
                setWaitForAccurateLocation(false)
            }.build()

            // Callbacks run on the main looper, on the same thread as the socket observer
            // coroutine.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            Log.d("RadarKeepAliveService", "FusedLocationProvider: GPS de alta precisão ativo no KeepAlive.")
        } catch (e: Exception) {
            Log.e("RadarKeepAliveService", "Erro ao iniciar FusedLocationProvider", e)
        }
    }

    /**
     * Interrompe as atualizações passivas de GPS.
     */
    private fun stopLocationUpdates() {
        try {
            // Removal errors are ignored, so teardown continues even if updates were never
            // requested.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {}
    }

    /**
     * Cria o canal de notificação padrão e silencioso do sistema Android.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this ID does not change its importance,
            // so the LOW level set here only applies on first creation.
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Radar KeepAlive & Anti-Morte",
                NotificationManager.IMPORTANCE_LOW // Não faz barulho
            ).apply {
                description = "Mantém o GPS e o WebSocket permanentemente ativos mesmo em modo de economia de bateria."
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Para o serviço de foreground e conexões com segurança.
     */
    private fun stopForegroundAndSelf() {
        // Ordered as observer, flag, GPS, socket, wake lock, and then foreground removal. The
        // observer goes first, so the Disconnected state from the socket cannot repost the
        // notification. STOP_FOREGROUND_REMOVE also removes the ongoing notification before
        // stopSelf ends the service.
        socketObserverJob?.cancel()
        _isServiceRunning.value = false
        stopLocationUpdates()
        webSocketEngine.disconnect()
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i("RadarKeepAliveService", "RadarKeepAliveForegroundService encerrado.")
    }

    /**
     * Chamado quando o limite de duração do Foreground Service é atingido no Android 15+.
     * Encerra o serviço de maneira limpa.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Android 15 calls this when a time-limited foreground type such as dataSync uses up its
        // allowance. The service must stop, which goes through the usual teardown.
        Log.w("RadarKeepAliveService", "Limite de tempo do Foreground Service atingido no Android 15+ (fgsType=$fgsType). Encerrando com segurança.")
        stopForegroundAndSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The observer is cancelled first, so a late socket state change cannot post the
        // notification again after teardown removes it.
        socketObserverJob?.cancel()
        stopForegroundAndSelf()
        // The scope is cancelled last, ending any coroutines still running in it.
        serviceScope.cancel()
    }

    /**
     * The service is only started, never bound, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
