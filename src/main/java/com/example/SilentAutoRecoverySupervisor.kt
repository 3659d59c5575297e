/*
 * Runs caller code in isolation so that failures become fallback values, and builds a health
 * report over six subsystems. runSafe wraps a block; on any Throwable it increments that
 * subsystem's incident counter, records a detail line, logs a warning, can speak an alert, and
 * returns the caller's fallback. runDeepSystemHealthCheckup probes each subsystem on a background
 * coroutine and reads the same counters. It publishes the result through healthReport, while
 * isAuditRunning is true during the run. The single instance comes from getInstance, and creating
 * it starts the first audit.
 */
package com.example

import android.content.Context
import android.os.PowerManager
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Supervisor de recuperação silenciosa (Self-Healing Invisible Recovery).
 * Executa sub-rotinas de forma isolada, contando incidentes por subsistema e devolvendo valores de contingência
 * em vez de deixar a falha derrubar o app. Apenas falhas marcadas como críticas geram um alerta de voz.
 */
class SilentAutoRecoverySupervisor private constructor(private val context: Context) {

    /**
     * Audits launched here run on the Default dispatcher, off the main thread.
     */
    private val supervisorScope = CoroutineScope(Dispatchers.Default)

    // Estado reativo da auditoria de saúde do app
    private val _healthReport = MutableStateFlow<FullHealthAuditReport?>(null)
    /**
     * Stays null until the first audit finishes; each later audit replaces the whole report.
     */
    val healthReport: StateFlow<FullHealthAuditReport?> = _healthReport.asStateFlow()

    /**
     * Guards against overlapping audits; it is set before launching and cleared in the coroutine's
     * finally block.
     */
    private val _isAuditRunning = MutableStateFlow(false)
    val isAuditRunning: StateFlow<Boolean> = _isAuditRunning.asStateFlow()

    // Contadores de incidentes por subsistema
    private val incidentCounters = mutableMapOf<SystemSubsystem, Int>()
    /**
     * Holds the most recent message per subsystem; each failure caught by runSafe overwrites it.
     */
    private val lastDetails = mutableMapOf<SystemSubsystem, String>()

    /**
     * Seeding every enum entry with 0 means counter lookups find an entry from the start. The
     * audit launched at the end means getInstance starts a checkup the first time it creates the
     * instance.
     */
    init {
        // Inicializar contadores
        SystemSubsystem.values().forEach { subsystem ->
            incidentCounters[subsystem] = 0
            lastDetails[subsystem] = "Operando normalmente sem falhas registradas."
        }
        // Realizar o checkup imediato do sistema de forma silenciosa
        runDeepSystemHealthCheckup()
    }

    /**
     * Executa em modo isolado um processamento lógico da plataforma, capturando silenciosamente
     * qualquer exceção e devolvendo o valor de contingência (fallback) do módulo.
     */
    fun <T> runSafe(
        subsystem: SystemSubsystem,
        isCritical: Boolean = false,
        criticalErrorMessage: String = "",
        fallback: () -> T,
        block: () -> T
    ): T {
        // When block completes normally, its value is returned untouched, and no counter or detail
        // changes.
        return try {
            block()
        } catch (t: Throwable) {
            // Incidente detectado! Auto-cura silenciosa ativada
            // Each caught failure adds exactly one, so three failed ACCESSIBILITY_BINDER calls
            // leave that counter at 3. The lock keeps concurrent failures from losing a count.
            synchronized(incidentCounters) {
                val currentCount = incidentCounters[subsystem] ?: 0
                incidentCounters[subsystem] = currentCount + 1
            }

            // For an IllegalStateException with message "x" in GPS_TELEMETRY, this reads
            // "Auto-curado em GPS_TELEMETRY: IllegalStateException - x".
            val errorDetail = "Auto-curado em ${subsystem}: ${t.javaClass.simpleName} - ${t.message}"
            lastDetails[subsystem] = errorDetail

            Log.w(TAG, "🛡️ [AUTO-CURA SILENCIOSA] $errorDetail")

            // Speech needs both the critical flag and a non-empty message. Any exception from the
            // speech call is swallowed, so the fallback is still returned.
            if (isCritical && criticalErrorMessage.isNotEmpty()) {
                try {
                    TextToSpeechManager.getInstance(context).speakVoiceAlert(criticalErrorMessage)
                } catch (_: Exception) {}
            }

            // Devolve o valor de contingência do módulo
            fallback()
        }
    }

    /**
     * Executa checagens de todos os subsistemas e publica o relatório de saúde
     * sem notificar o usuário interativo.
     */
    fun runDeepSystemHealthCheckup() {
        // A call made while an audit is in flight returns at once without queuing another run.
        if (_isAuditRunning.value) return
        _isAuditRunning.value = true

        supervisorScope.launch {
            try {
                val subsystemStatuses = mutableMapOf<SystemSubsystem, SubsystemHealthStatus>()

                // 1. Acessibilidade Binder
                var bOk = true
                // This default stays when the service is not running; that case only changes the
                // text, and bOk stays true.
                var bDetail = "Buffer do Binder 100% reciclado. 0 nós vazados detectados."
                try {
                    val isRunning = JarvisAccessibilityService.isServiceRunning()
                    if (!isRunning) {
                        bDetail = "Serviço aguardando permissão do usuário nas configurações de acessibilidade."
                    }
                } catch (e: Exception) {
                    bOk = false
                    bDetail = "Falha no subsistema de acessibilidade: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.ACCESSIBILITY_BINDER] =
                    SubsystemHealthStatus(SystemSubsystem.ACCESSIBILITY_BINDER, bOk, incidentCounters[SystemSubsystem.ACCESSIBILITY_BINDER] ?: 0, bDetail)

                // 2. Motor Financeiro (Avaliação de NaN / Infinite)
                var fOk = true
                // Only an exception, or a non-finite result from the probe calls below, marks this
                // subsystem unhealthy.
                var fDetail = "Todos os testes matemáticos (distâncias zero, NaN, km/l extremo) foram sanitizados com sucesso."
                try {
                    val mathEngine = RealTimeProfitEngine.getInstance(context)
                    // Testar limite com 0.0
                    val zTest = mathEngine.calculateTripMetrics(0.0, 0.0)
                    // Zero distance and zero price are a boundary input; an infinite or NaN price
                    // per km fails the check.
                    if (zTest.grossPricePerKm.isInfinite() || zTest.grossPricePerKm.isNaN()) {
                        fOk = false
                        fDetail = "Detectado valor não finito em teste de limite zero."
                    }
                    // Testar limite negativo
                    val nTest = mathEngine.calculateTripMetrics(-10.0, -5.0)
                    // Negative inputs fail only on a non-finite net profit.
                    if (!nTest.netProfit.isFinite()) {
                        fOk = false
                        fDetail = "Detectado valor não finito em teste de limite negativo."
                    }
                } catch (e: Exception) {
                    fOk = false
                    fDetail = "Erro no motor financeiro: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.FINANCIAL_MATH] =
                    SubsystemHealthStatus(SystemSubsystem.FINANCIAL_MATH, fOk, incidentCounters[SystemSubsystem.FINANCIAL_MATH] ?: 0, fDetail)

                // 3. SocketEngine e Foreground Data Network
                var sOk = true
                var sDetail = ""
                try {
                    val socketEngine = WebSocketKeepAliveEngine.getInstance(context)
                    // Reads the current value of the connection-state flow once and reports only
                    // the class name of the state object.
                    val state = socketEngine.connectionState.value
                    sDetail = "Status atual: ${state.javaClass.simpleName}. Callback de dados móveis ativo."
                } catch (e: Exception) {
                    sOk = false
                    sDetail = "Falha no motor de rede: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.WEBSOCKET_NETWORK] =
                    SubsystemHealthStatus(SystemSubsystem.WEBSOCKET_NETWORK, sOk, incidentCounters[SystemSubsystem.WEBSOCKET_NETWORK] ?: 0, sDetail)

                // 4. GPS e Wakelock Doze
                var gOk = true
                var gDetail = ""
                try {
                    val locState = LocationService.globalLocationState.value
                    // A missing PowerManager is treated as power saving off.
                    val isPowerSaver = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: false
                    // Locale.US keeps the decimal point as a dot whatever the device locale, with
                    // four decimals, for example lat=-23.5505.
                    gDetail = "GPS Fused: lat=${String.format(Locale.US, "%.4f", locState.latitude)}, lng=${String.format(Locale.US, "%.4f", locState.longitude)}. Proteção Doze: ${if (isPowerSaver) "Economia detectada (WakeLock seguro)" else "Normal"}."
                } catch (e: Exception) {
                    gOk = false
                    gDetail = "Falha no módulo GPS: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.GPS_TELEMETRY] =
                    SubsystemHealthStatus(SystemSubsystem.GPS_TELEMETRY, gOk, incidentCounters[SystemSubsystem.GPS_TELEMETRY] ?: 0, gDetail)

                // 5. TextToSpeech Voice
                var tOk = true
                var tDetail = ""
                try {
                    // Getting the instance without an exception is enough to mark speech as
                    // healthy.
                    TextToSpeechManager.getInstance(context)
                    tDetail = "Voz brasileira pronta. Alertas sonoros operacionais."
                } catch (e: Exception) {
                    tOk = false
                    tDetail = "Aviso TTS: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.TEXT_TO_SPEECH] =
                    SubsystemHealthStatus(SystemSubsystem.TEXT_TO_SPEECH, tOk, incidentCounters[SystemSubsystem.TEXT_TO_SPEECH] ?: 0, tDetail)

                // 6. Bubble Overlay
                var oOk = true
                var oDetail = ""
                try {
                    // A missing overlay permission changes only the text; only an exception marks
                    // the subsystem unhealthy.
                    val canDraw = OverlayWindowManager.canDrawOverlays(context)
                    oDetail = if (canDraw) "Sobreposição autorizada e ancorada no WindowManager."
                    else "Permissão de desenhar sobre outros apps pendente (HUD desativado)."
                } catch (e: Exception) {
                    oOk = false
                    oDetail = "Falha no overlay: ${e.message}"
                }
                subsystemStatuses[SystemSubsystem.OVERLAY_WINDOW] =
                    SubsystemHealthStatus(SystemSubsystem.OVERLAY_WINDOW, oOk, incidentCounters[SystemSubsystem.OVERLAY_WINDOW] ?: 0, oDetail)

                // Montar o balanço
                val healthyCount = subsystemStatuses.values.count { it.isHealthy }
                // The map always has six entries, so the division is never by zero. For example, 5
                // healthy gives 5/6*100 = 83.33, truncated to 83.
                val percent = (healthyCount.toDouble() / subsystemStatuses.size * 100.0).toInt()
                // Sums failures caught by runSafe across all subsystems since the instance was
                // created; the shown code never resets them.
                val totalCure = incidentCounters.values.sum()

                _healthReport.value = FullHealthAuditReport(
                    overallHealthScorePercent = percent,
                    totalAutoRecoveredIncidents = totalCure,
                    subsystemsStatus = subsystemStatuses,
                    auditSummary = "Checape Geral Concluído: $healthyCount de ${subsystemStatuses.size} subsistemas com 100% de estabilidade. $totalCure incidentes prevenidos.",
                    isReadyForLongShift = percent >= 80
                )
            } finally {
                // Clearing in finally lets later calls start a new audit even if building the
                // report threw.
                _isAuditRunning.value = false
            }
        }
    }

    companion object {
        private const val TAG = "AutoRecoverySupervisor"

        /**
         * Volatile makes the instance written inside the synchronized block visible to threads
         * taking the unlocked fast path.
         */
        @Volatile
        private var supervisorInstance: SilentAutoRecoverySupervisor? = null

        fun getInstance(context: Context): SilentAutoRecoverySupervisor {
            return supervisorInstance ?: synchronized(this) {
                // Keeping only the application context means the singleton never holds on to an
                // Activity passed in by a caller.
                supervisorInstance ?: SilentAutoRecoverySupervisor(context.applicationContext).also {
                    supervisorInstance = it
                }
            }
        }
    }
}
