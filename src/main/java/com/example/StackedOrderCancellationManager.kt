/*
 * Handles the cancellation of one sub-order inside a stacked multi-pickup offer and works out
 * whether the rest of the route still pays. processSubOrderCancellation splits the offer into
 * sub-orders and picks the cancelled one. It then recomputes value, distance and gain per km,
 * builds a StackCancellationEvent holding a recalculated offer, publishes it on two state flows,
 * and fires speech, vibration, an overlay and an audit log entry. applyCancellationToState is a
 * separate, later step: it writes the event into caller-owned radar and delivery lists, reverses
 * earnings and distance through callbacks, and marks the offer in the local cache and the backend.
 * The ByTarget and simulate entry points only choose which offer goes into
 * processSubOrderCancellation.
 */
package com.example

import android.content.Context
import android.util.Log
import com.example.radar.data.RadarCacheRepository
import com.example.radar.ui.theme.IFoodRed as redIFood
import com.example.radar.ui.theme.RappiOrange as orangeRappi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Kotlin object, so the two flows below are shared by every caller and keep the latest event and
 * the history for the life of the process.
 */
object StackedOrderCancellationManager {
    private const val TAG = "StackCancelManager"

    /**
     * Holds the most recent event until dismissAlert sets it back to null; each new cancellation
     * overwrites it.
     */
    private val _activeCancellationAlert = MutableStateFlow<StackCancellationEvent?>(null)
    val activeCancellationAlert: StateFlow<StackCancellationEvent?> = _activeCancellationAlert.asStateFlow()

    /**
     * Newest-first list of events, capped at 20 by the update in processSubOrderCancellation.
     */
    private val _cancellationHistory = MutableStateFlow<List<StackCancellationEvent>>(emptyList())
    val cancellationHistory: StateFlow<List<StackCancellationEvent>> = _cancellationHistory.asStateFlow()

    // Constante de corte lógico do recálculo (Ganho mínimo desejado por quilômetro restante)
    const val MIN_VIABLE_GAIN_PER_KM = 3.50

    /**
     * Processa a notificação de cancelamento de um sub-pedido (ex: um dos lojistas cancelou seu pedido
     * para retirada no meio de uma rota multi-coleta).
     */
    fun processSubOrderCancellation(
        context: Context,
        originalOffer: RadarOffer,
        cancelledRestaurantTarget: String? = null
    ): StackCancellationEvent {
        // 1. Obter lista de sub-pedidos (originais ou divididos a partir do total)
        val subOrders = if (originalOffer.subOrders.isNotEmpty()) {
            originalOffer.subOrders
        } else {
            // Se não tiver, criamos sub-pedidos ficticiamente divididos do total
            val appA = originalOffer.appName.split("+").firstOrNull()?.trim() ?: "iFood"
            // Fallback for offers that carry no sub-orders. App names are read from the
            // "+"-separated appName and restaurants from the "&"-separated restaurant, the same
            // separators used when the remaining route is joined below. With no separator, the
            // first part is the whole string and the second part gets a fixed placeholder.
            val restA = originalOffer.restaurant.split("&").firstOrNull()?.trim() ?: originalOffer.restaurant

            val appB = originalOffer.appName.split("+").getOrNull(1)?.trim() ?: "Rappi"
            val restB = originalOffer.restaurant.split("&").getOrNull(1)?.trim() ?: "Segundo Restaurante"
            
            // Value is split 55/45, and distance is set to 60% and 70% of the total. For a 40.00
            // offer over 10 km that gives 22.00 over 6 km and 18.00 over 7 km. Only the first part
            // keeps the real pickup and destination addresses.
            listOf(
                SubDeliveryOrder(
                    appName = appA,
                    appColor = redIFood,
                    restaurant = restA,
                    value = originalOffer.value * 0.55,
                    distanceKm = originalOffer.distanceKm * 0.6,
                    pickupAddress = originalOffer.pickupAddress,
                    destinationAddress = originalOffer.destinationAddress
                ),
                SubDeliveryOrder(
                    appName = appB,
                    appColor = orangeRappi,
                    restaurant = restB,
                    value = originalOffer.value * 0.45,
                    distanceKm = originalOffer.distanceKm * 0.7,
                    pickupAddress = "Coleta Secundária",
                    destinationAddress = "Entrega Secundária"
                )
            )
        }

        // 2. Identificar o sub-pedido específico que foi cancelado
        val cancelledSub = if (!cancelledRestaurantTarget.isNullOrEmpty()) {
            // A target matches case-insensitively against restaurant or app name. With no match
            // the first sub-order is taken, and with no target the second one is, so a fallback
            // split loses its secondary leg. subOrders is never empty here, because the fallback
            // always builds two entries.
            subOrders.find {
                it.restaurant.contains(cancelledRestaurantTarget, ignoreCase = true) ||
                it.appName.contains(cancelledRestaurantTarget, ignoreCase = true)
            } ?: subOrders.first()
        } else {
            // Se não houver alvo, cancelar o segundo da rota por padrão para simular o corte dinâmico
            if (subOrders.size > 1) subOrders[1] else subOrders[0]
        }

        // 3. Extrair os sub-pedidos restantes sobreviventes na rota
        val remainingSubOrders = subOrders.filter { it != cancelledSub }
        
        // remainingSubOrders drops every entry equal to cancelledSub. It can only be empty when
        // every sub-order equals the cancelled one, as with a single-sub-order offer, which leads
        // into the total-cancellation branches below.
        val originalTotal = originalOffer.value
        val cancelledValue = cancelledSub.value
        val remainingValue = if (remainingSubOrders.isNotEmpty()) {
            // Sums what is left. If that sum is zero or negative, the original total minus the
            // cancelled value is used instead, floored at zero. For example, remaining entries
            // worth 0.0 on a 30.00 offer with a 10.00 cancelled part give 20.00.
            remainingSubOrders.sumOf { it.value }.let { if (it > 0.0) it else originalTotal - cancelledValue }.coerceAtLeast(0.0)
        } else {
            0.0
        }
        
        // Estimar distâncias percorridas vs. restantes
        val remainingDistanceKm = if (remainingSubOrders.isNotEmpty()) {
            // A non-positive distance sum falls back to 70% of the original distance with a 1.5 km
            // floor, so a 1.0 km offer gives 1.5 km rather than 0.7 km.
            remainingSubOrders.sumOf { it.distanceKm }.let { 
                if (it > 0.0) it else (originalOffer.distanceKm * 0.70).coerceAtLeast(1.5)
            }
        } else {
            0.0
        }
        
        // In the fallback example, cancelling the 18.00 leg leaves 22.00 over 6 km, about 3.67 per
        // km; no remaining distance gives 0.0 instead of dividing.
        val remainingGainPerKm = if (remainingDistanceKm > 0.0) {
            remainingValue / remainingDistanceKm
        } else {
            0.0
        }

        // Restaurants are joined with " & " and apps with " + ", the same separators the fallback
        // split parses, so a recalculated offer can be split again by a later cancellation.
        val remainingRestaurants = if (remainingSubOrders.isNotEmpty()) {
            remainingSubOrders.joinToString(" & ") { it.restaurant }
        } else {
            "Nenhum pedido restante (Cancelamento Total)"
        }

        // Distinct names, so two remaining sub-orders from one app show it once; on a total
        // cancellation the original app label is kept.
        val remainingApps = if (remainingSubOrders.isNotEmpty()) {
            remainingSubOrders.map { it.appName }.distinct().joinToString(" + ")
        } else {
            originalOffer.appName
        }

        // 4. Avaliar Viabilidade (ganho por km e valor mínimo da rota restante)
        val isViable = remainingSubOrders.isNotEmpty() && remainingGainPerKm >= MIN_VIABLE_GAIN_PER_KM && remainingValue >= 11.0

        // Viability needs at least one remaining sub-order, at least MIN_VIABLE_GAIN_PER_KM per km
        // and at least 11.0 in value. The 22.00 over 6 km example passes all three, while 9.00
        // over 2 km fails on value despite 4.50 per km. The empty case is checked first, so a
        // total cancellation gets its own title.
        val verdictTitle = when {
            remainingSubOrders.isEmpty() -> "CANCELAMENTO TOTAL"
            isViable -> "ROTA RESTANTE LUCRATIVA"
            else -> "ALERTA DE PREJUÍZO"
        }

        // This text is reused as the recalculated offer's decision reasoning, in the event, in the
        // audit log and in the backend sync, so edits here show up in all of them.
        val explanation = when {
            remainingSubOrders.isEmpty() -> "Todos os pedidos foram cancelados pela plataforma. Retorne à espera de chamadas."
            isViable -> "O cancelamento reduziu ${formatBrl(cancelledValue)}, mas a rota restante ainda compensa com ${formatBrl(remainingGainPerKm)}/km (${formatBrl(remainingValue)} por ${formatKm(remainingDistanceKm)})."
            else -> "PREJUÍZO DETECTADO: O cancelamento de ${formatBrl(cancelledValue)} deixou uma rota deficitária de apenas ${formatBrl(remainingGainPerKm)}/km (${formatBrl(remainingValue)} para ${formatKm(remainingDistanceKm)}). Recomendado rejeitar no app."
        }

        // 5. Gerar resposta de voz para TTS seguro e controlado
        val voiceSpeechText = when {
            // Only the cancelled restaurant and the amounts are spoken, and the speak call below
            // marks the message urgent.
            remainingSubOrders.isEmpty() -> "Atenção piloto: O pedido da corrida mesclada foi cancelado. Rota finalizada sem entregas pendentes."
            isViable -> "Atenção: O pedido de ${cancelledSub.restaurant} foi cancelado. Porém a rota restante ainda compensa! ${formatBrl(remainingValue)} por ${formatKm(remainingDistanceKm)}, dando ${formatBrl(remainingGainPerKm)} por quilômetro. Prossiga com a entrega de $remainingRestaurants."
            else -> "Alerta de prejuízo! O pedido de ${cancelledSub.restaurant} foi cancelado. A entrega que sobrou paga apenas ${formatBrl(remainingValue)} para ${formatKm(remainingDistanceKm)}. Ganho de apenas ${formatBrl(remainingGainPerKm)} por quilômetro. Recomendamos rejeitar ou cancelar no aplicativo."
        }

        // 6. Recalcular a rota planejada no mapa removendo o trecho cancelado
        val updatedWaypoints = originalOffer.waypointRoute.filter { wp ->
            !wp.contains(cancelledSub.restaurant, ignoreCase = true) &&
            !wp.contains(cancelledSub.pickupAddress, ignoreCase = true)
        }

        // 7. Montar o novo objeto de oferta atualizado para exibir no radar sem o trecho cancelado
        val updatedRadarOffer = originalOffer.copy(
            id = originalOffer.id + "_recal",
            appName = remainingApps,
            restaurant = remainingRestaurants,
            value = remainingValue,
            distanceKm = remainingDistanceKm,
            isMultiStack = remainingSubOrders.size > 1,
            subOrders = remainingSubOrders,
            waypointRoute = updatedWaypoints,
            neuralDecision = NeuralDecision(
                decision = if (isViable) "accept" else "decline",
                confidence = if (isViable) 0.92 else 0.40,
                reason = explanation
            )
        )

        // 8. Montar o evento de cancelamento
        val event = StackCancellationEvent(
            originalOfferId = originalOffer.id,
            appName = originalOffer.appName,
            cancelledRestaurant = cancelledSub.restaurant,
            cancelledApp = cancelledSub.appName,
            cancelledValue = cancelledValue,
            remainingRestaurants = remainingRestaurants,
            remainingValue = remainingValue,
            remainingDistanceKm = remainingDistanceKm,
            remainingGainPerKm = remainingGainPerKm,
            remainingOrdersCount = remainingSubOrders.size,
            isViable = isViable,
            verdictTitle = verdictTitle,
            explanation = explanation,
            voiceSpeechText = voiceSpeechText,
            updatedRadarOffer = updatedRadarOffer
        )

        // Publishing happens after the recalculated offer is built. That offer has its id suffixed
        // "_recal", is multi-stack only with more than one remaining sub-order, and drops
        // waypoints that mention the cancelled restaurant or pickup address. Publishing also comes
        // before speech, haptics, overlay and logging, so a later failure does not hide the event.
        _activeCancellationAlert.value = event
        // Mantém no máximo 20 eventos no histórico, o mais recente primeiro
        _cancellationHistory.value = listOf(event) + _cancellationHistory.value.take(19)

        // 9. Ativar TTS & Haptics
        try {
            // Speech errors are logged and swallowed so they do not stop the haptics, overlay and
            // audit steps that follow.
            val tts = TextToSpeechManager.getInstance(context)
            tts.speak(voiceSpeechText, urgentPriority = true)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao sintetizar áudio TTS de cancelamento: ${e.message}")
        }

        // Separate vibration patterns mark viable versus loss-making outcomes; a total
        // cancellation is not viable and gets the decline pattern.
        if (isViable) {
            HapticFeedbackHelper.vibrateTap(context)
        } else {
            HapticFeedbackHelper.vibrateDecline(context)
        }

        // 10. Disparar popup flutuante de overlay (se permitido)
        try {
            // The overlay is shown only when the overlay permission check passes, and any
            // exception here is ignored.
            if (OverlayWindowManager.canDrawOverlays(context)) {
                OverlayWindowManager.getInstance(context).showCancellationAlert(event)
            }
        } catch (e: Exception) {}

        // 11. Log permanente de auditoria de cancelamento parcial
        OfferDecisionLogManager.logPartialCancellation(
            context = context,
            offerId = originalOffer.id,
            appName = originalOffer.appName,
            cancelledRestaurant = cancelledSub.restaurant,
            cancelledValue = cancelledValue,
            remainingValue = remainingValue,
            remainingGainPerKm = remainingGainPerKm,
            explanation = explanation
        )

        // This method never touches caller lists, earnings or caches; the returned event is what
        // applyCancellationToState consumes.
        return event
    }

    /**
     * Atualiza o estado nas listas reais de RadarOffers (Radar) e CompletedDeliveryItems (Resumo),
     * além de estornar ganhos e atualizar o status da oferta no cache local.
     */
    fun applyCancellationToState(
        context: Context,
        event: StackCancellationEvent,
        offersList: MutableList<RadarOffer>,
        completedDeliveriesList: MutableList<CompletedDeliveryItem>,
        onAdjustTodayEarnings: (Double) -> Unit,
        onAdjustTotalKm: ((Double) -> Unit)? = null,
        onDecrementDeliveries: (() -> Unit)? = null,
        onClearPickupSelection: (() -> Unit)? = null
    ) {
        // 1. Atualizar o Radar: substituir a oferta original pela recalculada ou removê-la se cancelada totalmente
        val offerIndex = offersList.indexOfFirst { it.id == event.originalOfferId }.takeIf { it != -1 }
            ?: offersList.indexOfFirst { it.restaurant.contains(event.cancelledRestaurant) }
        // The offer with the original id, else the first one naming the cancelled restaurant
        // (case-sensitively), is replaced or removed; with no match the radar list is left
        // untouched.
        if (offerIndex != -1) {
            // Removal also happens when the event carries no recalculated offer, even if
            // sub-orders remain.
            if (event.remainingOrdersCount > 0 && event.updatedRadarOffer != null) {
                offersList[offerIndex] = event.updatedRadarOffer
            } else {
                // Cancelamento total ou sem oferta recalculada -> removemos do radar
                offersList.removeAt(offerIndex)
            }
        }

        // 2. Ajustar as entregas concluídas (Completed Deliveries)
        val completedIndex = completedDeliveriesList.indexOfFirst { it.id == event.originalOfferId }.takeIf { it != -1 }
            ?: completedDeliveriesList.indexOfFirst { it.restaurant.contains(event.cancelledRestaurant) }
        if (completedIndex != -1) {
            // The completed delivery is found by the same id-then-restaurant rule. Its time and
            // other fields stay, because copy only changes restaurant, app, gross value and
            // distance.
            val existingItem = completedDeliveriesList[completedIndex]
            if (event.remainingOrdersCount > 0) {
                // Ainda possui entregas remanescentes! Atualizar o item
                val adjustedGross = event.remainingValue
                val adjustedKm = event.remainingDistanceKm
                
                // O tempo original da entrega é mantido
                val updatedItem = existingItem.copy(
                    restaurant = event.remainingRestaurants,
                    appSource = event.updatedRadarOffer?.appName ?: existingItem.appSource,
                    grossValue = adjustedGross,
                    distanceKm = adjustedKm
                )
                completedDeliveriesList[completedIndex] = updatedItem
                
                // Estornar a diferença de ganho real acumulado de hoje
                val diffGross = event.cancelledValue
                // Today's earnings drop by exactly the cancelled value, e.g. 18.00, while the
                // stored item's gross becomes the remaining value.
                onAdjustTodayEarnings(-diffGross)
                
                // Estornar a diferença de distância acumulada total
                val diffKm = existingItem.distanceKm - event.remainingDistanceKm
                // The distance reversal is the old item distance minus the remaining distance, so
                // 13 km stored with 6 km remaining passes -7.0 to the optional callback. The daily
                // tracker is then rolled back by the cancelled value, marked not completed.
                onAdjustTotalKm?.invoke(-diffKm)
                
                // Atualizar o Daily Tracker
                DailyGoalTrackerManager.getInstance(context).rollbackDeliveryEarnings(
                    grossValue = event.cancelledValue,
                    isCompleted = false
                )
            } else {
                // Cancelamento total! Removemos a entrega finalizada da lista atual e estornamos tudo
                completedDeliveriesList.removeAt(completedIndex)
                
                // existingItem was read before removal, so its full gross and distance are
                // reversed. The optional callbacks also decrement the delivery count and clear the
                // pickup selection, and the tracker rollback is marked completed.
                val grossToStornar = existingItem.grossValue
                val kmToStornar = existingItem.distanceKm
                
                onAdjustTodayEarnings(-grossToStornar)
                onAdjustTotalKm?.invoke(-kmToStornar)
                onDecrementDeliveries?.invoke()
                onClearPickupSelection?.invoke()
                
                // Atualizar o Daily Tracker
                DailyGoalTrackerManager.getInstance(context).rollbackDeliveryEarnings(
                    grossValue = grossToStornar,
                    isCompleted = true
                )
            }
        }

        // 3. Atualizar o status da oferta no cache local
        try {
            // The cache status is CANCELLED_PARTIAL when sub-orders remain, otherwise CANCELLED;
            // the try covers only the repository lookup and the launch.
            val repository = RadarCacheRepository.getInstance(context)
            val statusMsg = if (event.remainingOrdersCount > 0) "CANCELLED_PARTIAL" else "CANCELLED"
            // The update runs on the IO dispatcher in a new scope, so this method returns before
            // the status is written.
            CoroutineScope(Dispatchers.IO).launch {
                repository.updateOfferStatus(event.originalOfferId, statusMsg)
            }
        } catch (e: Exception) {}

        // 4. Sincronizar com o servidor remoto caso disponível
        try {
            // The backend receives the remaining value, distance and gain per km. The cancelled
            // restaurant is prefixed into the restaurant field and the remaining restaurants are
            // sent as waypoints. The total case uses CANCELLED_TOTAL rather than the cache's
            // CANCELLED, and any exception is ignored.
            RadarBackendSyncManager.sendOfferDecision(
                context = context,
                offerId = event.originalOfferId,
                appName = event.appName,
                restaurant = "Cancelamento Parcial: ${event.cancelledRestaurant}",
                valueCents = event.remainingValue,
                distanceKm = event.remainingDistanceKm,
                gainPerKm = event.remainingGainPerKm,
                action = if (event.remainingOrdersCount > 0) "CANCELLED_PARTIAL" else "CANCELLED_TOTAL",
                brainSource = "Stack Dissolution Engine",
                reasoning = event.explanation,
                waypoints = event.remainingRestaurants
            )
        } catch (e: Exception) {}
    }

    /**
     * Localiza a oferta (ou entrega concluída) correspondente ao restaurante ou app alvo
     * e processa o cancelamento do sub-pedido.
     */
    fun processSubOrderCancellationByTarget(
        context: Context,
        targetRestaurantOrApp: String,
        offersList: List<RadarOffer>,
        completedDeliveriesList: List<CompletedDeliveryItem>
    ): StackCancellationEvent {
        // Tentar achar a oferta no radar ativo onde existe esta app ou loja
        val foundOffer = offersList.find { offer ->
            offer.restaurant.contains(targetRestaurantOrApp, ignoreCase = true) ||
            offer.appName.contains(targetRestaurantOrApp, ignoreCase = true)
        }

        // Offers are searched first by a case-insensitive match on restaurant or app.
        if (foundOffer != null) {
            return processSubOrderCancellation(context, foundOffer, targetRestaurantOrApp)
        }
        
        // Tentar encontrar em entregas concluídas
        val foundCompleted = completedDeliveriesList.find { item ->
            item.restaurant.contains(targetRestaurantOrApp, ignoreCase = true) ||
            item.appSource.contains(targetRestaurantOrApp, ignoreCase = true)
        }
        
        // A matching completed delivery is then wrapped as an accepted offer, flagged multi-stack
        // when its restaurant has "&" or its app has "+", the separators the fallback split reads.
        // With nothing found, the first multi-stack offer on the radar is used, where the target
        // may match no sub-order, so processSubOrderCancellation cancels its first sub-order; else
        // the first curated stack, and first() throws if that list is empty.
        val offerToCancel = foundCompleted?.let { item ->
            RadarOffer(
                id = item.id,
                appName = item.appSource,
                restaurant = item.restaurant,
                value = item.grossValue,
                distanceKm = item.distanceKm,
                timeMinutes = item.timeMinutes,
                isMultiStack = item.restaurant.contains("&") || item.appSource.contains("+"),
                neuralDecision = NeuralDecision("accept", 0.90, "Ativa em rota")
            )
        } ?: offersList.find { it.isMultiStack } // Se não achar exato, pega a primeira oferta multi-coleta
            ?: MergedDeliverySearchEngine.curatedMergedStacks.first()

        return processSubOrderCancellation(context, offerToCancel, targetRestaurantOrApp)
    }

    /**
     * Clears only the active alert; the history is kept.
     */
    fun dismissAlert() {
        _activeCancellationAlert.value = null
    }

    fun simulateStackCancellation(
        context: Context,
        offersList: List<RadarOffer>
    ): StackCancellationEvent {
        // Picks the first multi-stack or "+"-named offer, else the first curated stack. No target
        // is passed, so the second sub-order is cancelled by default.
        val targetOffer = offersList.firstOrNull { it.isMultiStack || it.appName.contains("+") }
            ?: MergedDeliverySearchEngine.curatedMergedStacks.first()
        return processSubOrderCancellation(context, targetOffer)
    }

    private fun formatBrl(value: Double): String {
        // Brazilian locale gives a comma decimal, so 3.666 formats as "R$ 3,67".
        return String.format(Locale("pt", "BR"), "R$ %.2f", value)
    }

    private fun formatKm(km: Double): String {
        // Locale.ROOT keeps a dot decimal, so 6.0 formats as "6.0 km".
        return String.format(Locale.ROOT, "%.1f km", km)
    }
}
