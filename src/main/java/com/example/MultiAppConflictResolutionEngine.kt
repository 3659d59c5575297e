/*
 * Tracks delivery-offer conflicts in one shared observable status and announces each outcome
 * through the log, vibration and a spoken alert. A lost offer race is resolved and counted at
 * once. A cancellation in transit instead stores an incident and raises the awaiting-confirmation
 * flag, which stays up until confirmRecalculation or dismissWithoutRecalculation clears it. Only
 * confirmation counts that incident as resolved and adds its fee to the recovered revenue. Every
 * update replaces the whole status with a copy of the current value.
 */
package com.example

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * MULTI-APP CONFLICT RESOLUTION ENGINE
 *
 * Responsible for monitoring, resolving, and recovering from edge-case conflicts
 * in multi-app delivery races and mid-trip order cancellations.
 */
object MultiAppConflictResolutionEngine {
    private const val TAG = "ConflictResolution"

    /**
     * Immutable snapshot published through engineState; the defaults form the idle state, with no
     * incident and zero counters.
     */
    data class ConflictResolutionStatus(
        val lastResolutionMessage: String = "Monitor de conflitos ativo e em prontidão",
        val isAwaitingDriverConfirmation: Boolean = false,
        val activeIncident: ActiveCancellationIncident? = null,
        val totalConflictsResolved: Int = 0,
        val recoveredRevenueBrl: Double = 0.0
    )

    /**
     * One pending mid-trip cancellation, kept until the driver confirms or dismisses it; timestamp
     * is taken when the instance is built.
     */
    data class ActiveCancellationIncident(
        val incidentId: String,
        val cancelledAppName: String,
        val cancelledRestaurant: String,
        val estimatedDisplacementFeeBrl: Double,
        val remainingAppName: String,
        val remainingRestaurant: String,
        val remainingPayoutBrl: Double,
        val recalculatedKm: Double,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * Only this object writes the status, and collectors see it through the read-only engineState
     * view.
     */
    private val _engineState = MutableStateFlow(ConflictResolutionStatus())
    val engineState: StateFlow<ConflictResolutionStatus> = _engineState.asStateFlow()

    /**
     * 1. RACE CONDITION MITIGATION
     * If an offer is accepted by another driver (e.g. 99 accepted by another motoboy),
     * the stack is undone and only the remaining app order is kept.
     */
    fun handleOfferLostRaceCondition(
        context: Context,
        lostAppName: String = "99 Food",
        remainingOffer: RadarOffer = RadarOffer(id = "ifood_active_stay", appName = "iFood", restaurant = "Outback Shopping Paulista", value = 24.50, distanceKm = 3.5)
    ) {
        val msg = "Oferta da $lostAppName aceita por outro entregador. Stack desfeito: mantendo apenas ${remainingOffer.appName} (${remainingOffer.restaurant}) com rota direta de ${remainingOffer.distanceKm} km."
        
        /**
         * Counts the race as resolved right away and leaves activeIncident and the confirmation
         * flag as they were, so a pending mid-trip incident survives this call.
         */
        _engineState.value = _engineState.value.copy(
            lastResolutionMessage = msg,
            totalConflictsResolved = _engineState.value.totalConflictsResolved + 1
        )
        
        /**
         * Distances appear with Kotlin's Double formatting, so 3.5 reads "3.5" in both the log and
         * the speech.
         */
        Log.w(TAG, "⚡ [RACE CONDITION MITIGADA] $msg")
        
        // Physical feedback: cancellation vibration
        HapticFeedbackHelper.vibrateDecline(context)
        /**
         * Any exception from getting or using the speech manager is swallowed, so the state change
         * and vibration already done still stand.
         */
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert(
                "Atenção: o pedido da $lostAppName foi aceito por outro motoboy. Mantendo apenas o ${remainingOffer.appName} com rota direta de ${remainingOffer.distanceKm} quilômetros."
            )
        } catch (e: Exception) {}
    }

    /**
     * 2. MID-TRIP CANCELLATION RECALCULATION WORKFLOW
     * Records the cancellation incident, triggers haptic alerts, notifies via TTS
     * and awaits the driver's confirmation on screen.
     */
    fun handleInTransitCancellation(
        context: Context,
        cancelledAppName: String = "99 Food",
        cancelledRestaurant: String = "Burger King Shopping Paulista",
        remainingOffer: RadarOffer = RadarOffer(id = "ifood_active_stay", appName = "iFood", restaurant = "Outback Shopping Paulista", value = 24.50, distanceKm = 3.5)
    ) {
        // The id keeps the last five digits of the clock, e.g. 123456789 ms gives "inc_56789"; the
        // fee is fixed at 7.50 whatever the arguments.
        val incident = ActiveCancellationIncident(
            incidentId = "inc_${System.currentTimeMillis() % 100000}",
            cancelledAppName = cancelledAppName,
            cancelledRestaurant = cancelledRestaurant,
            estimatedDisplacementFeeBrl = 7.50,
            remainingAppName = remainingOffer.appName,
            remainingRestaurant = remainingOffer.restaurant,
            remainingPayoutBrl = remainingOffer.value,
            recalculatedKm = remainingOffer.distanceKm
        )
        
        // Replaces any incident still pending, and leaves totalConflictsResolved unchanged until
        // confirmRecalculation runs.
        _engineState.value = _engineState.value.copy(
            lastResolutionMessage = "Cancelamento detectado em trânsito: aguardando confirmação do piloto na tela.",
            isAwaitingDriverConfirmation = true,
            activeIncident = incident
        )
        
        Log.w(TAG, "🚨 [CANCELAMENTO EM TRÂNSITO] $cancelledAppName cancelado. Aguardando confirmação.")
        
        // Physical feedback: cancellation vibration
        HapticFeedbackHelper.vibrateDecline(context)
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert(
                "Atenção piloto: Pedido da $cancelledAppName foi cancelado pelo cliente. Verifique a tela para recalcular a rota no GPS."
            )
        } catch (e: Exception) {}
    }

    /**
     * Confirms the mid-trip route recalculation and records the displacement fee.
     */
    fun confirmRecalculation(context: Context) {
        // Read before the status is cleared, so the message, the fee and the spoken text all refer
        // to the incident being closed.
        val incident = _engineState.value.activeIncident
        // The text always states R$ 7,50, while the amount added below comes from the incident's
        // own fee field.
        val successMsg = if (incident != null) {
            "GPS recalculado exclusivamente para ${incident.remainingAppName} (${incident.recalculatedKm} km). Taxa de deslocamento de R$ 7,50 registrada para solicitação."
        } else {
            "Rota recalibrada com sucesso."
        }
        
        // Counts one resolution even with no incident, adding 0.0 then; with an incident, revenue
        // of 7.5 becomes 15.0.
        _engineState.value = _engineState.value.copy(
            lastResolutionMessage = successMsg,
            isAwaitingDriverConfirmation = false,
            activeIncident = null,
            totalConflictsResolved = _engineState.value.totalConflictsResolved + 1,
            recoveredRevenueBrl = _engineState.value.recoveredRevenueBrl + (incident?.estimatedDisplacementFeeBrl ?: 0.0)
        )
        
        // Success vibration here, against the decline vibration used when a conflict is first
        // reported.
        HapticFeedbackHelper.vibrateSuccess(context)
        try {
            DeliveryAudioNotificationService.getInstance(context).announceRouteChange(
                DeliveryAudioNotificationService.RouteChangeReason.RECALCULATED_AFTER_CANCELLATION,
                incident?.remainingAppName ?: "o pedido ativo"
            )
        } catch (e: Exception) {}
    }

    /**
     * Dismisses the active incident without recalculation.
     */
    fun dismissWithoutRecalculation() {
        // Leaves the counters and revenue as they were, so a dismissed incident's fee is never
        // added and it is not counted as resolved.
        _engineState.value = _engineState.value.copy(
            lastResolutionMessage = "Rota atual mantida pelo entregador.",
            isAwaitingDriverConfirmation = false,
            activeIncident = null
        )
    }
}
