/*
 * Turns ride-offer figures into a vibration category and plays a distinct waveform for that
 * category, with its strength scaled by how the phone is mounted. A single shared instance is
 * built through getInstance. classifyAndVibrate picks a category and hands it to
 * vibrateForCategory, which checks the enable flag and the hardware, publishes the category and
 * dispatches to one private play method. Each play method builds a timing and amplitude waveform
 * on API 26+ and plays bare on/off timings on older releases. The enable flag, mounting profile
 * and last category are shared state exposed as read-only StateFlows.
 */
package com.example

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Motor de vibração tátil adaptável ao uso em cima da moto.
 * Fornece alertas hápticos distintos por categoria de oferta.
 */
class HapticFeedbackEngine private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "HapticFeedbackEngine"
        
        /**
         * The minimum payout only counts together with a lower 2.5 rate per km in isHighProfit,
         * while HIGH_PROFIT_RATE_PER_KM qualifies on its own.
         */
        const val HIGH_PROFIT_MIN_PAYOUT = 18.0
        const val HIGH_PROFIT_RATE_PER_KM = 3.2
        const val LONG_DISTANCE_KM = 9.5

        @Volatile
        private var instance: HapticFeedbackEngine? = null

        /**
         * Double-checked locking builds the engine once. Only the application context is kept, so
         * no Activity is held, and the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): HapticFeedbackEngine {
            return instance ?: synchronized(this) {
                instance ?: HapticFeedbackEngine(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Despacha o padrão pedido para o HapticFeedbackHelper.
         */
        fun vibratePattern(context: Context, pattern: HapticPattern) {
            // These patterns go straight to HapticFeedbackHelper and skip the engine, so the
            // enable flag, the mounting profile and lastTriggeredCategory play no part here.
            when (pattern) {
                HapticPattern.SUCCESS_DOUBLE_PULSE -> HapticFeedbackHelper.vibrateSuccess(context)
                HapticPattern.CLICK -> HapticFeedbackHelper.vibrateTap(context)
                HapticPattern.REJECT -> HapticFeedbackHelper.vibrateDecline(context)
                HapticPattern.WARNING -> HapticFeedbackHelper.vibrateWarning(context)
            }
        }
    }

    /**
     * The vibrator is looked up once, at construction. If the service is missing or the lookup
     * throws, it stays null and every vibrate and stop call becomes a no-op.
     */
    private val vibrator: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val service = appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            service?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (e: Exception) {
        Log.e(TAG, "Falha ao inicializar Vibrator: ${e.message}")
        null
    }

    private val _mountingProfile = MutableStateFlow(PhoneMountingProfile.HANDLEBAR_RIGID)
    val mountingProfile: StateFlow<PhoneMountingProfile> = _mountingProfile.asStateFlow()

    private val _lastTriggeredCategory = MutableStateFlow<OfferHapticCategory?>(null)
    val lastTriggeredCategory: StateFlow<OfferHapticCategory?> = _lastTriggeredCategory.asStateFlow()

    private val _isHapticEnabled = MutableStateFlow(true)
    val isHapticEnabled: StateFlow<Boolean> = _isHapticEnabled.asStateFlow()

    /**
     * The play methods read amplitude from this plain field rather than from the flow.
     * setMountingProfile updates both, so they stay the same.
     */
    private var _motorcycleCalibratedProfile = PhoneMountingProfile.HANDLEBAR_RIGID

    /**
     * Ativa ou desativa toda a vibração do motor.
     */
    fun setHapticEnabled(enabled: Boolean) {
        _isHapticEnabled.value = enabled
        // Turning haptics off also cuts short any waveform that is already playing.
        if (!enabled) {
            stop()
        }
    }

    /**
     * Define o tipo de posicionamento e montagem do celular na moto para ajustar a intensidade.
     */
    fun setMountingProfile(profile: PhoneMountingProfile) {
        _motorcycleCalibratedProfile = profile
        _mountingProfile.value = profile
        Log.i(TAG, "Perfil de montagem tátil ajustado para: ${profile.label}")
    }

    /**
     * Classifica e vibra o haptic baseado nas regras de lucro, distância e descarte.
     * Devolve a categoria disparada.
     */
    fun classifyAndVibrate(
        payout: Double,
        distanceKm: Double,
        isAutoRejected: Boolean,
        platform: String? = null
    ): OfferHapticCategory {
        // The first matching branch wins, so an auto-reject overrides any profit or distance. For
        // example, payout 20 over 7 km gives a rate of about 2.86, below 3.2, but payout is at
        // least 18 and the rate at least 2.5, so it is HIGH_PROFIT. Payout 10 over 10 km gives 1.0
        // per km and falls to LONG_DISTANCE. Zero or negative inputs end up STANDARD.
        val category = when {
            isAutoRejected -> OfferHapticCategory.AUTO_REJECTED
            isHighProfit(payout, distanceKm) -> OfferHapticCategory.HIGH_PROFIT
            distanceKm >= LONG_DISTANCE_KM -> OfferHapticCategory.LONG_DISTANCE
            payout > 0 && distanceKm > 0 -> OfferHapticCategory.STANDARD
            else -> OfferHapticCategory.STANDARD
        }
        vibrateForCategory(category)
        return category
    }

    /**
     * Vibra de acordo com uma categoria específica definida manualmente.
     */
    fun vibrateForCategory(category: OfferHapticCategory) {
        // These early returns come before the category is recorded, so lastTriggeredCategory only
        // shows categories that reached the play step.
        if (!_isHapticEnabled.value) return
        val v = vibrator ?: return
        if (!v.hasVibrator()) return

        _lastTriggeredCategory.value = category

        // Exceptions from the vibrator are logged and swallowed. The category has already been
        // published by this point.
        try {
            when (category) {
                OfferHapticCategory.HIGH_PROFIT -> playHighProfitPattern(v)
                OfferHapticCategory.LONG_DISTANCE -> playLongDistancePattern(v)
                OfferHapticCategory.AUTO_REJECTED -> playAutoRejectPattern(v)
                OfferHapticCategory.STANDARD -> playStandardPattern(v)
                OfferHapticCategory.RISK_ALERT -> playRiskAlertPattern(v)
            }
            Log.d(TAG, "Haptic acionado com sucesso: ${category.label}")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao disparar feedback háptico: ${e.message}")
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // PADRÕES DE VIBRAÇÃO (WAVEFORM API - ANDROID O+)
    // ═══════════════════════════════════════════════════════════════════════════

    fun vibrateHighProfit() {
        vibrateForCategory(OfferHapticCategory.HIGH_PROFIT)
    }

    private fun playHighProfitPattern(v: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // timings: [delay, duration, pause, duration, pause, duration]
            val timings = longArrayOf(0, 90, 60, 110, 70, 260)
            // With a multiplier of 0.8 the base is 204, giving pulses of 153, 183 and 204. The
            // clamp keeps values within 1..255, so a multiplier above 1 tops out at 255. The
            // leading 0/0 entry means no delay, and a repeat index of -1 plays the pattern once.
            val baseAmp = (255 * _motorcycleCalibratedProfile.amplitudeMultiplier).toInt().coerceIn(1, 255)
            val amplitudes = intArrayOf(0, (baseAmp * 0.75f).toInt(), 0, (baseAmp * 0.9f).toInt(), 0, baseAmp)
            val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            v.vibrate(effect)
        } else {
            // This legacy call takes only timings that alternate off and on, so the mounting
            // profile has no effect below API 26.
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 90, 60, 110, 70, 260), -1)
        }
    }

    fun vibrateLongDistance() {
        vibrateForCategory(OfferHapticCategory.LONG_DISTANCE)
    }

    private fun playLongDistancePattern(v: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pulso longo seguido de um pulso mais curto e suave
            val timings = longArrayOf(0, 380, 140, 160)
            val baseAmp = (255 * _motorcycleCalibratedProfile.amplitudeMultiplier).toInt().coerceIn(1, 255)
            // With a multiplier of 1.0 the long pulse runs at 255 and the trailing one at 178.
            val amplitudes = intArrayOf(0, baseAmp, 0, (baseAmp * 0.7f).toInt())
            val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            v.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 380, 140, 160), -1)
        }
    }

    fun vibrateAutoReject() {
        vibrateForCategory(OfferHapticCategory.AUTO_REJECTED)
    }

    private fun playAutoRejectPattern(v: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val timings = longArrayOf(0, 75, 45, 85)
            val baseAmp = (255 * _motorcycleCalibratedProfile.amplitudeMultiplier).toInt().coerceIn(1, 255)
            val amplitudes = intArrayOf(0, baseAmp, 0, baseAmp)
            val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            v.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 75, 45, 85), -1)
        }
    }

    fun vibrateStandard() {
        vibrateForCategory(OfferHapticCategory.STANDARD)
    }

    private fun playStandardPattern(v: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val timings = longArrayOf(0, 120, 80, 120)
            // A base of 210 instead of 255 makes this the softest pattern. At multiplier 1.0 both
            // pulses play at 210.
            val baseAmp = (210 * _motorcycleCalibratedProfile.amplitudeMultiplier).toInt().coerceIn(1, 255)
            val amplitudes = intArrayOf(0, baseAmp, 0, baseAmp)
            val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            v.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 120, 80, 120), -1)
        }
    }

    fun vibrateRiskAlert() {
        vibrateForCategory(OfferHapticCategory.RISK_ALERT)
    }

    private fun playRiskAlertPattern(v: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Three 60 ms taps with 40 ms gaps, then a 180 ms buzz, for 480 ms in total.
            val timings = longArrayOf(0, 60, 40, 60, 40, 60, 40, 180)
            val baseAmp = (255 * _motorcycleCalibratedProfile.amplitudeMultiplier).toInt().coerceIn(1, 255)
            val amplitudes = intArrayOf(0, baseAmp, 0, baseAmp, 0, baseAmp, 0, baseAmp)
            val effect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            v.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 60, 40, 60, 40, 60, 40, 180), -1)
        }
    }

    /**
     * This cancels whatever is playing, whether or not haptics are enabled, and leaves
     * lastTriggeredCategory as it is.
     */
    fun stop() {
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao cancelar vibração: ${e.message}")
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // UTILITÁRIOS INTERNOS
    // ═══════════════════════════════════════════════════════════════════════════

    private fun isHighProfit(payout: Double, distanceKm: Double): Boolean {
        // Rejecting non-positive values keeps the division below away from zero and negative
        // rates.
        if (payout <= 0.0 || distanceKm <= 0.0) return false
        val ratePerKm = payout / distanceKm
        // For example, payout 16 over 5 km gives 3.2 per km and qualifies on rate alone. Payout 15
        // over 5 km gives 3.0, which fails both tests because the payout is under 18.
        return ratePerKm >= HIGH_PROFIT_RATE_PER_KM || (payout >= HIGH_PROFIT_MIN_PAYOUT && ratePerKm >= 2.5)
    }
}
