/*
 * Gathers delivery and ride offers read from several apps' screens into one time-limited pool,
 * pairs every two offers, scores each pair as a shared route and publishes the best pairs as
 * StateFlows. Offers enter through ingestPoolOffers, which prunes stale entries, drops offers
 * without usable coordinates, removes duplicates and then calls recalculateOptimalCombos. That
 * method launches a background job that runs evaluatePair on every pair, filters and sorts the
 * results and keeps the top eight. It may also announce a top diamond deal by voice and overlay.
 * Category, policy and vehicle preferences are held in flows that evaluatePair reads, so changing
 * them through setCategoryPreferences starts a new ranking. Hold mode lengthens pool retention and
 * keeps the last ranking when a run finds nothing.
 */
package com.example

import android.content.Context
import android.location.Location
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The constructor is private, so the single shared instance comes only from getInstance.
 */
class DeepOrderPoolMergingEngine private constructor(private val context: Context) {

    companion object {
        private const val TAG = "DeepOrderPoolEngine"

        /**
         * Double-checked locking: the volatile read lets callers skip the lock once the instance
         * is set. The second null check inside synchronized stops two threads that both saw null
         * from building two engines.
         */
        @Volatile
        private var INSTANCE: DeepOrderPoolMergingEngine? = null

        fun getInstance(context: Context): DeepOrderPoolMergingEngine {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so this process-long instance does not
                // retain the caller's Activity or Service.
                INSTANCE ?: DeepOrderPoolMergingEngine(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // Pool de ofertas escaneadas
    private val _scannedPoolOffers = MutableStateFlow<List<ScreenPoolOffer>>(emptyList())
    val scannedPoolOffers: StateFlow<List<ScreenPoolOffer>> = _scannedPoolOffers.asStateFlow()

    // Combinações otimizadas classificadas em tempo real
    private val _rankedCombos = MutableStateFlow<List<MergedDeliveryCombo>>(emptyList())
    /**
     * Each recalculation replaces this list with at most 8 combos, and dismissCombo filters it in
     * place.
     */
    val rankedCombos: StateFlow<List<MergedDeliveryCombo>> = _rankedCombos.asStateFlow()

    // Histórico de combos gerados (até 50)
    private val _comboHistory = MutableStateFlow<List<MergedDeliveryCombo>>(emptyList())
    val comboHistory: StateFlow<List<MergedDeliveryCombo>> = _comboHistory.asStateFlow()

    // Alternador de trava tática (Hold Mode)
    private val _isHoldModeEnabled = MutableStateFlow(true)
    val isHoldModeEnabled: StateFlow<Boolean> = _isHoldModeEnabled.asStateFlow()

    // Notificação de incidentes dinâmicos (ex: oferta perdida, atraso de restaurante)
    private val _activeIncidentNotice = MutableStateFlow<String?>(null)
    val activeIncidentNotice: StateFlow<String?> = _activeIncidentNotice.asStateFlow()

    // Timestamp da última ingestão de ofertas
    private val _lastScanTimestamp = MutableStateFlow(0L)
    /**
     * Wall-clock milliseconds of the last ingestion that added valid offers; it stays 0 until
     * then.
     */
    val lastScanTimestamp: StateFlow<Long> = _lastScanTimestamp.asStateFlow()

    // Contagem de aplicativos escaneados simultaneamente
    private val _scannedAppsCount = MutableStateFlow(0)
    val scannedAppsCount: StateFlow<Int> = _scannedAppsCount.asStateFlow()

    // === Filtros de Categoria e Política de Mesclagem ===
    private val _selectedCategories = MutableStateFlow<Set<RideDeliveryCategory>>(RideDeliveryCategory.entries.toSet())
    /**
     * This flow is never published as empty, because both the loader and the setter widen an empty
     * set to every category.
     */
    val selectedCategories: StateFlow<Set<RideDeliveryCategory>> = _selectedCategories.asStateFlow()

    private val _mergingPolicy = MutableStateFlow(CategoryMergingPolicy.SMART_COMPATIBLE)
    val mergingPolicy: StateFlow<CategoryMergingPolicy> = _mergingPolicy.asStateFlow()

    private val _vehicleCargoProfile = MutableStateFlow(VehicleCargoProfile.MOTO_COM_BAU)
    val vehicleCargoProfile: StateFlow<VehicleCargoProfile> = _vehicleCargoProfile.asStateFlow()

    /**
     * SupervisorJob keeps one failed recalculation from cancelling the scope, so later launches
     * still run. Dispatchers.Default moves pair scoring off the caller's thread.
     */
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the latest recalculation so that the next run can cancel it.
     */
    private var recalcJob: Job? = null

    // IDs de combos descartados manualmente; read by the recalculation off the main thread, so
    // every access holds its lock.
    private val dismissedComboIds = mutableSetOf<String>()

    init {
        // Runs during construction, so the first instance already reflects the saved category,
        // policy and vehicle choices.
        syncPreferencesFromStorage()
    }

    /**
     * An empty saved category set falls back to all categories, matching setCategoryPreferences.
     * Any exception leaves the current values, which on first load are all categories,
     * SMART_COMPATIBLE and MOTO_COM_BAU. This method does not start a recalculation.
     */
    fun syncPreferencesFromStorage() {
        try {
            val saved = FilterPreferencesManager.getSavedCriteria(context)
            _selectedCategories.value = saved.enabledCategories.takeIf { it.isNotEmpty() } ?: RideDeliveryCategory.entries.toSet()
            _mergingPolicy.value = saved.categoryMergingPolicy
            _vehicleCargoProfile.value = saved.vehicleCargoProfile
        } catch (e: Exception) {
            // Mantém padrões se houver falha
        }
    }

    /**
     * Central setter used by the toggle and cycle helpers. hasChanged is computed before the flows
     * are overwritten, so a call with identical values skips recalculation. Persisting happens
     * whether or not anything changed.
     */
    fun setCategoryPreferences(
        categories: Set<RideDeliveryCategory>,
        policy: CategoryMergingPolicy,
        persist: Boolean = false,
        vehicleProfile: VehicleCargoProfile = _vehicleCargoProfile.value
    ) {
        // An empty selection would rule out every pair, so it is widened to every category.
        val safeCategories = if (categories.isEmpty()) RideDeliveryCategory.entries.toSet() else categories
        val hasChanged = _selectedCategories.value != safeCategories || _mergingPolicy.value != policy || _vehicleCargoProfile.value != vehicleProfile

        _selectedCategories.value = safeCategories
        _mergingPolicy.value = policy
        _vehicleCargoProfile.value = vehicleProfile

        if (persist) {
            try {
                // Reads the stored criteria first and copies them, so fields other than these
                // three keep their saved values. A failure to read or write is swallowed, and the
                // in-memory values still apply.
                val current = FilterPreferencesManager.getSavedCriteria(context)
                FilterPreferencesManager.saveCriteria(
                    context,
                    current.copy(
                        enabledCategories = safeCategories,
                        categoryMergingPolicy = policy,
                        vehicleCargoProfile = vehicleProfile
                    )
                )
            } catch (e: Exception) {
                // Ignora falha
            }
        }

        if (hasChanged) {
            recalculateOptimalCombos()
        }
    }

    /**
     * Removal is refused when the category is the only one selected, so this toggle never empties
     * the set. In that case the value is unchanged, hasChanged is false and no recalculation runs,
     * though the criteria are still persisted.
     */
    fun toggleCategoryFilter(category: RideDeliveryCategory) {
        val current = _selectedCategories.value.toMutableSet()
        if (current.contains(category)) {
            if (current.size > 1) {
                current.remove(category)
            }
        } else {
            current.add(category)
        }
        setCategoryPreferences(current, _mergingPolicy.value, persist = true)
    }

    fun cycleMergingPolicy() {
        val policies = CategoryMergingPolicy.entries
        // Wraps around the enum order, so the last policy is followed by index 0. A value missing
        // from entries gives indexOf −1, which also lands on index 0.
        val nextIndex = (policies.indexOf(_mergingPolicy.value) + 1) % policies.size
        setCategoryPreferences(_selectedCategories.value, policies[nextIndex], persist = true)
    }

    fun setVehicleCargoProfile(profile: VehicleCargoProfile) {
        setCategoryPreferences(_selectedCategories.value, _mergingPolicy.value, persist = true, vehicleProfile = profile)
    }

    fun cycleVehicleCargoProfile() {
        val profiles = VehicleCargoProfile.entries
        // Same wrap-around as the policy cycle: from the last profile the index returns to 0.
        val currentIndex = profiles.indexOf(_vehicleCargoProfile.value)
        val nextIndex = (currentIndex + 1) % profiles.size
        setVehicleCargoProfile(profiles[nextIndex])
    }

    /**
     * Only flips the flag. It takes effect at the next ingestion, which sets the retention window,
     * and at the next recalculation, which decides whether empty results clear the ranking.
     */
    fun toggleHoldMode(enabled: Boolean) {
        _isHoldModeEnabled.value = enabled
        Log.i(TAG, "🛡️ Trava de Retenção Tática: ${if (enabled) "ATIVADA (Combos Fixos)" else "DESATIVADA"}")
    }

    /**
     * The id is remembered so that recalculation skips the pair, and the combo also leaves the
     * current ranking at once. mutableSetOf keeps insertion order, so when the set passes 200 ids
     * the 50 oldest are dropped (201 → 151). Those older pairs can then be proposed again.
     */
    fun dismissCombo(comboId: String) {
        synchronized(dismissedComboIds) {
            dismissedComboIds.add(comboId)
            if (dismissedComboIds.size > 200) {
                val toRemove = dismissedComboIds.take(50).toSet()
                dismissedComboIds.removeAll(toRemove)
            }
        }
        _rankedCombos.value = _rankedCombos.value.filter { it.id != comboId }
    }

    fun dismissIncidentNotice() {
        _activeIncidentNotice.value = null
    }

    /**
     * Builds an order-independent id from app name, restaurant name and value truncated to cents.
     * The two keys are compared lexicographically before joining, so (a, b) and (b, a) give the
     * same id. Example: a value of 12.5 contributes 1250, and 12.509 also gives 1250.
     */
    fun generateComboId(o1: ScreenPoolOffer, o2: ScreenPoolOffer): String {
        val key1 = "${o1.appName}_${o1.restaurantName}_${(o1.value * 100.0).toInt()}"
        val key2 = "${o2.appName}_${o2.restaurantName}_${(o2.value * 100.0).toInt()}"
        return if (key1 <= key2) {
            "combo_${key1}__${key2}"
        } else {
            "combo_${key2}__${key1}"
        }
    }

    /**
     * Sets the on-screen notice and tries a voice alert plus a warning vibration; the pool and
     * rankings are not touched. Voice or vibration failures are swallowed, and the notice stays
     * set. Locale.US forces a decimal point, so 1.234 becomes "1.23".
     */
    fun handleRaceConditionLost(lostAppName: String, remainingRestaurant: String, remainingGainPerKm: Double) {
        val gainStr = String.format(Locale.US, "%.2f", remainingGainPerKm)
        val message = "⚠️ Oferta do $lostAppName foi aceita por outro motoboy. Mantendo rota solo para $remainingRestaurant (R$ $gainStr/km)."
        _activeIncidentNotice.value = message
        
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert("Atenção: A corrida do $lostAppName expirou. Rota solo recalculada mantendo apenas $remainingRestaurant.")
            HapticFeedbackHelper.vibrateWarning(context)
        } catch (e: Exception) {
            // Ignora falha opcional de voz
        }
    }

    /**
     * Only one notice is held, so this replaces any current one until dismissIncidentNotice clears
     * it.
     */
    fun reportRestaurantDelay(restaurantName: String, minutesDelayed: Int) {
        val notice = "⏱️ Alerta de Atraso: $restaurantName demorando $minutesDelayed min. Risco de esfriar o 2º pedido do combo."
        _activeIncidentNotice.value = notice
        
        try {
            TextToSpeechManager.getInstance(context).speakVoiceAlert("Alerta: Restaurante $restaurantName com atraso excessivo. Avalie cancelar a segunda coleta.")
        } catch (e: Exception) {
            // Ignora
        }
    }

    /**
     * Ingestão de ofertas escaneadas de um app.
     */
    @Synchronized
    fun ingestPoolOffers(appName: String, offers: List<ScreenPoolOffer>) {
        // Returns before pruning, so an empty scan leaves the pool, timestamps and rankings
        // untouched.
        if (offers.isEmpty()) return
        
        val currentList = _scannedPoolOffers.value.toMutableList()
        
        // Retenção e limpeza tática. 45min com Trava / 8min sem Trava!
        val retentionMs = if (_isHoldModeEnabled.value) 45 * 60 * 1000L else 8 * 60 * 1000L
        // The window is 45 min with hold mode and 8 min without. Offers stamped before now minus
        // the window are removed before merging. Example: with hold off, an offer stamped 9
        // minutes ago is dropped.
        val expireThreshold = System.currentTimeMillis() - retentionMs
        currentList.removeAll { it.timestamp < expireThreshold }
        
        // Mescla novas ofertas encontradas na tela atual, validando que possuem coordenadas reais!
        val validOffers = offers.filter { 
            // Accepts only positive values and finite trips longer than 50 m with usable
            // coordinates. evaluatePair repeats the coordinate check.
            it.value > 0.0 && it.distanceKm > 0.05 && 
            it.distanceKm.isFinite() && it.hasValidCoordinates() 
        }
        if (validOffers.size < offers.size) {
            Log.d(TAG, "Ignoradas ${offers.size - validOffers.size} ofertas de $appName sem coordenadas geográficas reais.")
        }
        // When nothing survives, the pruned list is not stored, so expired offers stay in the flow
        // until a later ingestion publishes.
        if (validOffers.isEmpty()) return
        currentList.addAll(validOffers)

        // Filtra duplicatas deduplicando por app + restaurante + categoria + valor
        val dedupList = currentList.distinctBy { "${it.appName}_${it.restaurantName}_${it.category.id}_${it.value}" }
        
        // distinctBy keeps the first occurrence, and older entries come before the new ones in
        // currentList. A re-seen offer therefore keeps its original timestamp and expires on that
        // clock; it is not refreshed.
        _scannedPoolOffers.value = dedupList
        _lastScanTimestamp.value = System.currentTimeMillis()
        // Counts distinct app names across the whole retained pool, not only this scan.
        _scannedAppsCount.value = _scannedPoolOffers.value.map { it.appName }.distinct().size

        Log.i(TAG, "📦 Ingestão de pool: ${validOffers.size} ofertas válidas de $appName. Total no banco: ${_scannedPoolOffers.value.size}")
        
        // Dispara recálculo dos combos otimizados
        recalculateOptimalCombos()
    }

    /**
     * Takes a snapshot of the pool and does the pairing on engineScope. Callers return at once,
     * and results arrive through rankedCombos and comboHistory.
     */
    fun recalculateOptimalCombos() {
        val allOffers = _scannedPoolOffers.value.toList()
        // With fewer than two offers no pair exists. The ranking is cleared only when hold mode is
        // off; otherwise the previous combos stay visible.
        if (allOffers.size < 2) {
            // Se não houver pares suficientes e não estiver segurando no history, limpa os combos ativos
            if (!_isHoldModeEnabled.value) {
                _rankedCombos.value = emptyList()
            }
            return
        }

        // Requests cancellation of the previous run before launching one for the newer snapshot.
        recalcJob?.cancel()
        recalcJob = engineScope.launch {
            // Fuel price is floored at 1.0, efficiency at 10.0 km per litre and cost per km at
            // 0.01. Example: price 6.00 at 30 km/l gives 0.20 per km. A reported 5 km/l is raised
            // to 10, which gives 0.60.
            val fuelPrice = FuelManager.getCurrentFuelPrice().coerceAtLeast(1.0)
            val kmPerLiter = FuelManager.getEffectiveKmPerLiter().coerceAtLeast(10.0)
            val costPerKm = (fuelPrice / kmPerLiter).coerceAtLeast(0.01)

            // Read once per run, so every pair in this run is scored from the same driver
            // position.
            val currentLoc = LocationService.globalLocationState.value

            val computedCombos = mutableListOf<MergedDeliveryCombo>()

            // Combinação 1:1 em tempo real (Pares lógicos)
            for (i in 0 until allOffers.size) {
                // The loop never suspends, so a run cancelled by a newer one stops here.
                ensureActive()
                // Each unordered pair is visited once, so n offers give n(n−1)/2 evaluations; 10
                // offers give 45. o1 is always the earlier pool entry, and the stacking branch
                // treats it as primary.
                for (j in i + 1 until allOffers.size) {
                    val o1 = allOffers[i]
                    val o2 = allOffers[j]
                    
                    val expectedId = generateComboId(o1, o2)
                    // Dismissed pairs are skipped before the costly evaluation. Because the id
                    // ignores order, a dismissal matches either ordering.
                    if (synchronized(dismissedComboIds) { dismissedComboIds.contains(expectedId) }) continue

                    val combo = evaluatePair(o1, o2, costPerKm, currentLoc)
                    if (combo != null) {
                        // Foco em combos tácticos seguros e rentáveis
                        if (combo.slaSafetyScore >= 70 && combo.extraDeviationMeters <= 2200) {
                            // A combo is kept only with an SLA score of at least 70 and at most
                            // 2200 m of extra deviation. In the stacking branch that deviation is
                            // the Haversine net figure; in the hybrid branch it is the route
                            // excess.
                            computedCombos.add(combo)
                        }
                    }
                }
            }

            // Classifica com mecanismo de Diamond Deal, Score Tático, Desvio e Ganho Líquido de Élite
            val topCombos = computedCombos
                .sortedWith(
                    compareByDescending<MergedDeliveryCombo> { it.isDiamondDeal }
                        .thenByDescending { it.optimizationScore }
                        .thenBy { it.extraDeviationMeters } // Priorizar rota com o menor desvio
                        .thenBy { it.corridorAlignmentDeg } // Menor desvio geométrico no corredor
                        .thenByDescending { it.netProfitPerHour }
                        .thenByDescending { it.slaSafetyScore }
                )
                .take(8)

            // topCombos was ordered with diamond deals first, then higher optimization score,
            // smaller deviation, smaller corridor angle, higher profit per hour and higher SLA
            // score, and only the first 8 were kept.
            // A run cancelled meanwhile publishes nothing over the newer one.
            ensureActive()
            if (topCombos.isNotEmpty()) {
                _rankedCombos.value = topCombos
                
                // Salva no Histórico, sem duplicatas, limitado a 50 combos
                val newHistory = (topCombos + _comboHistory.value).distinctBy { it.id }.take(50)
                // New combos come before the old history, and distinctBy keeps the first copy, so
                // a recurring id keeps its newest figures. The list is capped at 50.
                _comboHistory.value = newHistory

                Log.i(TAG, "⚡ Combos calculados: ${computedCombos.size} válidos. Histórico: ${newHistory.size}")
            } else {
                // An empty result clears the ranking only when hold mode is off. With hold on, the
                // last published combos remain.
                if (!_isHoldModeEnabled.value) {
                    _rankedCombos.value = emptyList()
                }
            }

            // Notificação visual TTS + Overlay de CRÉDITO DE DIAMANTE!
            val topDiamond = topCombos.firstOrNull()
            // Alerts fire only for the top-ranked combo, and only when it is a diamond deal and
            // the location state's safety lock is off. A run follows every ingestion, so the same
            // combo can be announced again.
            if (topDiamond != null && topDiamond.isDiamondDeal && !currentLoc.isSafetyLockActive) {
                val catPrimary = topDiamond.primaryCategory.shortLabel
                val catSecondary = topDiamond.secondaryCategory.shortLabel
                val speechMsg = "Combo Diamante [$catPrimary com $catSecondary]: ${topDiamond.primaryOffer.appName} mais ${topDiamond.secondaryOffer.appName}. " +
                        "Ganho total de R$ ${String.format(Locale.US, "%.2f", topDiamond.totalGrossRevenue)} com lucro de R$ ${String.format(Locale.US, "%.2f", topDiamond.netProfit)} " +
                        "e desvio de apenas ${topDiamond.extraDeviationMeters} metros."
                // Voice and overlay each have their own try block, so a failure in one does not
                // stop the other.
                try {
                    TextToSpeechManager.getInstance(context).speakVoiceAlert(speechMsg)
                } catch (e: Exception) {}

                // Dispara a Bolha Tática Individual no Overlay Window Manager!
                try {
                    // The bubble appears only when the overlay permission check passes. The
                    // combo's gross total, route distance and secondary-offer fields are packed
                    // into one floating offer.
                    if (OverlayWindowManager.canDrawOverlays(context)) {
                        // Guards against division by zero when the combined distance is zero.
                        val gainPerKm = if (topDiamond.combinedDistanceKm > 0.0) topDiamond.totalGrossRevenue / topDiamond.combinedDistanceKm else 0.0
                        val appNameFull = topDiamond.primaryOffer.appName + " + " + topDiamond.secondaryOffer.appName
                        OverlayWindowManager.getInstance(context).showTacticalOffer(
                            OverlayWindowManager.FloatingTacticalOffer(
                                appName = appNameFull,
                                packageName = topDiamond.primaryOffer.packageName,
                                value = topDiamond.totalGrossRevenue,
                                distanceKm = topDiamond.combinedDistanceKm,
                                gainPerKm = gainPerKm,
                                hasDeviation = true,
                                dropoffAddress = String.format(Locale.US, "💎 %s +R$ %.2f (+%dm)", topDiamond.categoryBadge, topDiamond.netProfit, topDiamond.extraDeviationMeters),
                                deviationText = topDiamond.primaryOffer.dropoffAddress + " • +" + topDiamond.extraDeviationMeters + "m",
                                isCombo = true,
                                comboRestaurants = topDiamond.primaryOffer.restaurantName + " & " + topDiamond.secondaryOffer.restaurantName,
                                secondaryAppName = topDiamond.secondaryOffer.appName,
                                secondaryOfferValue = topDiamond.secondaryOffer.value,
                                secondaryDeviationMeters = topDiamond.extraDeviationMeters,
                                secondaryDeviationMinutes = topDiamond.estimatedExtraMinutes.toDouble()
                            )
                        )
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Returns null when the pair fails any hard filter; otherwise it returns a fully priced combo.
     * The checks run in this order: coordinates, distance gates, optimizer approval, then either
     * the hybrid itinerary branch or the stacking branch. The stacking branch is also subject to
     * the Haversine veto.
     */
    private fun evaluatePair(
        o1: ScreenPoolOffer,
        o2: ScreenPoolOffer,
        costPerKm: Double,
        currentLoc: LocationSpeedState
    ): MergedDeliveryCombo? {
        // Validação de segurança das coordenadas dos pontos de coleta e entrega!
        if (!o1.hasValidCoordinates() || !o2.hasValidCoordinates()) return null

        // Gross revenue is the plain sum of the two offer values, and both branches use it.
        val totalGrossRevenue = o1.value + o2.value
        
        // Live GPS counts only when both coordinates are finite and not exactly 0,0. Otherwise the
        // first offer's pickup is used as the driver position, so distances from the driver become
        // distances from that pickup.
        val hasValidLiveGps = currentLoc.latitude.isFinite() && currentLoc.longitude.isFinite() && 
                             (currentLoc.latitude != 0.0 || currentLoc.longitude != 0.0)
        val driverLat = if (hasValidLiveGps) currentLoc.latitude else o1.pickupLat
        val driverLng = if (hasValidLiveGps) currentLoc.longitude else o1.pickupLng
        val driverSpeed = currentLoc.currentSpeedKmh

        // Straight-line gaps in km between the two pickups and between the two dropoffs. Both
        // branches and the deviation figures reuse them.
        val pickupDistKm = calculateGeodeticKm(o1.pickupLat, o1.pickupLng, o2.pickupLat, o2.pickupLng)
        val dropoffDistKm = calculateGeodeticKm(o1.dropoffLat, o1.dropoffLng, o2.dropoffLat, o2.dropoffLng)
        
        // 0. Pares híbridos Passageiro + Encomenda: tolerância pela menor distância de conexão
        val isHybrid = HybridParcelPassengerEngine.isHybridPair(o1, o2)
        // A hybrid pair passes if any connection is within 2.2 km: pickup to pickup, first dropoff
        // to second pickup, or second dropoff to first pickup. Example: pickups 3 km apart still
        // pass if o1's dropoff is 1.5 km from o2's pickup. Other pairs need pickups within 2.8 km
        // and dropoffs within 3.2 km.
        if (isHybrid) {
            val d1P2Dist = calculateGeodeticKm(o1.dropoffLat, o1.dropoffLng, o2.pickupLat, o2.pickupLng)
            val d2P1Dist = calculateGeodeticKm(o2.dropoffLat, o2.dropoffLng, o1.pickupLat, o1.pickupLng)
            val minHybridPickupDeviation = minOf(pickupDistKm, d1P2Dist, d2P1Dist)
            
            if (minHybridPickupDeviation > 2.2) return null
        } else {
            // Restrições DURAS de proximidade geográfica normal (raio de 2.8 km entre coletas e 3.2 km entre entregas)
            if (pickupDistKm > 2.8 || dropoffDistKm > 3.2) return null
        }

        // Preferences are read from the flows for each pair, so a change made during a run can
        // affect later pairs of that run. The change also starts a new run.
        val activePolicy = _mergingPolicy.value
        val activeCategories = _selectedCategories.value
        val activeVehicle = _vehicleCargoProfile.value

        // 1. Invoca o otimizador de proximidade angular e de cozinha
        val optScore = AngularProximityKitchenMergingOptimizer.optimizeDeliveryMerge(
            o1 = o1,
            o2 = o2,
            costPerKm = costPerKm,
            mergingPolicy = activePolicy,
            allowedCategories = activeCategories,
            vehicleProfile = activeVehicle,
            driverLat = driverLat,
            driverLng = driverLng
        )

        // The optimizer's verdict is a hard gate: no combo is built for a rejected pair.
        if (!optScore.isApproved) return null

        // Falls back to the rules table when the optimizer returns no compatibility result, so
        // badge and reason text are always present.
        val categoryCompat = optScore.categoryCompatibility ?: CategoryMergingRules.evaluateCompatibility(o1.category, o2.category, activePolicy, activeCategories)
        val hybridChain = optScore.hybridChain
        val angularRes = optScore.angularResult
        val kitchenRes = optScore.kitchenResult

        // Extrai os indicadores angulares e de cozinha
        val combinedAngularDiffDeg = angularRes.corridorAngleDiffDeg
        val estimatedWaitForP1Min = kitchenRes.waitMinutesPickup1
        val estimatedWaitForP2Min = kitchenRes.waitMinutesPickup2
        val totalKitchenWaitMin = kitchenRes.totalWaitMinutes

        // The label reads Multi-App when the optimizer flags the pair as cross-platform; otherwise
        // it is the first offer's app name alone.
        val comboPlatformLabel = if (optScore.isCrossPlatform) {
            "${o1.appName} + ${o2.appName} (Multi-App)"
        } else {
            o1.appName
        }

        // 1.5 Aprovar Itinerário Híbrido Tático
        if (hybridChain != null && hybridChain.isApproved) {
            // Hybrid route length is floored at 1.0 km, and its excess over the longer single trip
            // at 0.2 km. Example: a 5.0 km route with trips of 3.0 and 4.2 km gives 0.8 km extra,
            // or 800 m. Ride time is 5/28×60 ≈ 11 min plus a fixed 3, so 14 min. Extra time is
            // 0.8/28×60 ≈ 2 min.
            val routeDist = hybridChain.routeFromFirstPickupKm.coerceAtLeast(1.0)
            val directDist = maxOf(o1.distanceKm, o2.distanceKm)
            val extraKmAdded = (routeDist - directDist).coerceAtLeast(0.2)
            val extraMetersCount = (extraKmAdded * 1000.0).roundToInt()
            
            val pickupDevRaw = (pickupDistKm * 1000.0).roundToInt()
            val dropoffDevRaw = (dropoffDistKm * 1000.0).roundToInt()
            
            val rideTimeMin = ((routeDist / 28.0) * 60.0).roundToInt().coerceAtLeast(6)
            val extraTimeMinRaw = ((extraKmAdded / 28.0) * 60.0).roundToInt().coerceAtLeast(2)
            val rideTimeMinTotal = rideTimeMin + 3
            
            // Fuel cost uses the chain's whole tour distance, not routeDist. Net profit is floored
            // at zero, so a loss reports 0.0 profit and 0.0 per hour.
            val fuelCost = hybridChain.totalTourKm * costPerKm
            val netProfit = (totalGrossRevenue - fuelCost).takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
            val netProfitHr = if (rideTimeMinTotal > 0) (netProfit / rideTimeMinTotal) * 60.0 else 0.0
            val safeNetProfitHr = netProfitHr.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
            
            // The score weights passenger rating at 55% and inverse cancellation risk at 45%,
            // clamped to 60..100. Example: rating 90 with 10% risk gives 49.5 + 40.5 = 90. Scores
            // below 70 are still dropped by recalculateOptimalCombos.
            val slaScore = ((hybridChain.passengerRatingSafetyScore * 0.55f) + ((100 - hybridChain.cancellationRiskPercent) * 0.45f)).roundToInt().coerceIn(60, 100)
            // A hybrid diamond needs at least 25.0 gross, at least 45.0 net per hour, a passenger
            // pre-pickup delay of 4.5 min or less and cancellation risk of 20% or less.
            val isDiamond = totalGrossRevenue >= 25.0 && safeNetProfitHr >= 45.0 && 
                            hybridChain.passengerPrePickupDelayMin <= 4.5 && hybridChain.cancellationRiskPercent <= 20

            val corridorLabel = "${hybridChain.strategy.shortTitle} • Pré-embarque +${String.format(Locale.US, "%.1f", hybridChain.passengerPrePickupDelayMin)}m"

            val justificationMsg = if (isDiamond) {
                "💎 Combo Híbrido Diamante [${hybridChain.strategyLabel} • $comboPlatformLabel]: R$ ${String.format(Locale.US, "%.2f", safeNetProfitHr)}/h e ${hybridChain.deadheadSavedKm} km vazios economizados. ${hybridChain.marketJustification}"
            } else {
                "⚡ Combo Híbrido [${hybridChain.strategyLabel} • $comboPlatformLabel]: R$ ${String.format(Locale.US, "%.2f", safeNetProfitHr)}/h (Nota Pass. ${hybridChain.passengerRatingSafetyScore}%). ${hybridChain.marketJustification}"
            }

            // Primary and secondary follow the chain's parcel and passenger roles, not the o1/o2
            // order. Money and distance are rounded to cents and tenths only here, after the
            // thresholds were tested on unrounded values.
            return MergedDeliveryCombo(
                id = generateComboId(o1, o2),
                primaryOffer = hybridChain.parcelOffer,
                secondaryOffer = hybridChain.passengerOffer,
                totalGrossRevenue = totalGrossRevenue,
                combinedDistanceKm = Math.round(routeDist * 10.0) / 10.0,
                extraDeviationMeters = extraMetersCount,
                estimatedExtraMinutes = extraTimeMinRaw,
                fuelCost = Math.round(fuelCost * 100.0) / 100.0,
                netProfit = Math.round(netProfit * 100.0) / 100.0,
                netProfitPerHour = Math.round(safeNetProfitHr * 100.0) / 100.0,
                slaSafetyScore = slaScore,
                executionSteps = hybridChain.executionSteps,
                justification = justificationMsg,
                isDiamondDeal = isDiamond,
                corridorAlignmentDeg = combinedAngularDiffDeg,
                corridorDescription = corridorLabel,
                pickup1PairDeviationMeters = pickupDevRaw,
                dropoff1PairDeviationMeters = dropoffDevRaw,
                haversineEvaluation = null,
                angularResult = angularRes,
                kitchenResult = kitchenRes,
                optimizationScore = optScore.overallScore,
                categoryBadge = hybridChain.strategyLabel,
                categoryJustification = hybridChain.marketJustification,
                isCrossCategory = true,
                primaryCategory = hybridChain.parcelOffer.category,
                secondaryCategory = hybridChain.passengerOffer.category,
                hybridChain = hybridChain
            )
        }

        // 2. Cálculo da métrica do empilhamento com distâncias geodésicas
        val directDist = maxOf(o1.distanceKm, o2.distanceKm)

        // Sequência A: coleta 1 → coleta 2 → entrega 1 → entrega 2; Sequência B usa a distância direta da 2ª oferta
        val seq1 = pickupDistKm + calculateGeodeticKm(o2.pickupLat, o2.pickupLng, o1.dropoffLat, o1.dropoffLng) + dropoffDistKm
        // seq1 sums the pickup gap, the leg from the second pickup to the first dropoff, and the
        // dropoff gap. seq2 replaces that middle leg with the second offer's own trip length.
        val seq2 = pickupDistKm + o2.distanceKm + dropoffDistKm

        // seq2 wins only if it is shorter by more than 0.35 km, so ties and small gains keep seq1.
        // The chosen length is then inflated by 18%. Example: gaps of 0.5 and 0.5 km with a 1.0 km
        // middle leg give seq1 = 2.0. An o2 trip of 1.5 gives seq2 = 2.5, which is not better.
        // Extra distance is 2.0×1.18 = 2.36 km, or 2360 m.
        val isSequence2Better = seq2 < (seq1 - 0.35)
        val sharedRouteKm = if (isSequence2Better) seq2 else seq1
        
        val extraRouteDist = sharedRouteKm * 1.18

        // Adds the inflated shared route to the longer single trip. With trips of 3.0 and 2.2 km,
        // the example gives 5.36 km.
        val combinedKm = directDist + extraRouteDist
        val extraDeviationMetersFinal = (extraRouteDist * 1000.0).roundToInt()
        val pickupDevMeters = (pickupDistKm * 1000.0).roundToInt()
        val dropoffDevMeters = (dropoffDistKm * 1000.0).roundToInt()

        // Calcula tempos totais (Cronologia) & Ganho Líquido com taxas do combustível
        val speedKmH = 28.0 // Velocidade urbana média
        // Uses a fixed 28 km/h. In the example, 5.36 km gives 11.49, rounded to 11 min (minimum
        // 4). The 2.36 km extra gives 5 min (minimum 3). Kitchen wait minutes are added before
        // computing profit per hour.
        val timeTravelMinutes = ((combinedKm / speedKmH) * 60.0).roundToInt().coerceAtLeast(4)
        
        // Aplica Waits de Conveniência & Cozinha para tempos finais precisos
        val extraMinutesCount = (extraRouteDist / speedKmH * 60.0).roundToInt().coerceAtLeast(3)
        val totalTimeMinutes = timeTravelMinutes + totalKitchenWaitMin

        // Corrige valores NaN ou infinitos
        val calcFuelCost = combinedKm * costPerKm
        // Net profit can be negative here, and non-finite results become 0.0. Only the per-hour
        // figure is floored at zero.
        val calcNetProfit = (totalGrossRevenue - calcFuelCost).takeIf { it.isFinite() } ?: 0.0
        val netProfitPerHour = if (totalTimeMinutes > 0) (calcNetProfit / totalTimeMinutes) * 60.0 else 0.0
        val safeNetProfitPerHour = netProfitPerHour.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0

        // Cálculo de Nota de Segurança/SLA na mesclagem considerando Espera em Cozinha!
        val baseSlaScore = 100 - (extraMinutesCount * 3) - (extraDeviationMetersFinal / 90)
        // Base SLA subtracts 3 per extra minute and 1 per 90 m using integer division. For 5 min
        // and 2360 m that is 100 − 15 − 26 = 59. The final score adds 40% of the base, 35% of the
        // thermal bag score and the angular proximity score times 25, then clamps to 10..100.
        val slaSafetyScore = ((baseSlaScore * 0.40f) + (kitchenRes.thermalBagSafetyScore * 0.35f) + (angularRes.angularProximityScore * 25.0f)).roundToInt().coerceIn(10, 100)

        // If either category is thermally sensitive, only MINIMAL_QUICK_GRAB kitchen risk counts
        // as safe. Otherwise anything except CRITICAL_COLD_FOOD does.
        val hasThermalSensitivity = o1.category.isThermalSensitive || o2.category.isThermalSensitive
        val isKitchenSafeForMerge = if (hasThermalSensitivity) {
            kitchenRes.riskLevel == KitchenRiskLevel.MINIMAL_QUICK_GRAB
        } else {
            kitchenRes.riskLevel != KitchenRiskLevel.CRITICAL_COLD_FOOD
        }

        // Regras Dinâmicas para aprovação como "Diamond Deal" (Lucro Ouro)!
        val isDiamondDeal = totalGrossRevenue >= 26.0 &&
                            safeNetProfitPerHour >= 45.0 &&
                            extraDeviationMetersFinal <= 1000 && 
                            combinedAngularDiffDeg <= 32.0f &&
                            isKitchenSafeForMerge // Restrição tática de cozinha para não mesclar quente + longa espera consolidada

        // Formata descrição geométrica para o usuário no card
        val corridorName = angularRes.corridorClassification.label
        // The diamond test above needs at least 26.0 gross, at least 45.0 net per hour, no more
        // than 1000 m of the locally computed deviation, a corridor angle of at most 32° and
        // kitchen safety. The 2360 m example fails on deviation.
        val corridorLabel = "$corridorName • Balcão ~${estimatedWaitForP2Min}m (Peso ${String.format(Locale.US, "%.2f", kitchenRes.kitchenWaitWeightFactor)})"

        // Constrói passos para o usuário na justificação
        val executionSteps = if (isSequence2Better) {
            // Step order follows the chosen sequence. With seq2, the second offer is delivered
            // first and the first offer's dropoff ends the route; otherwise the first offer is
            // delivered first.
            listOf(
                "1. Coletar [${o1.category.emoji} ${o1.category.shortLabel}] em ${o1.restaurantName} (${o1.appName}) • Balcão: ~${estimatedWaitForP1Min}m",
                "2. Coletar [${o2.category.emoji} ${o2.category.shortLabel}] em ${o2.restaurantName} (${o2.appName}) • Desvio: +${pickupDevMeters}m (Balcão: ~${estimatedWaitForP2Min}m | Peso: ${String.format(Locale.US, "%.2f", kitchenRes.kitchenWaitWeightFactor)})",
                "3. Entregar em ${o2.dropoffAddress} (${o2.appName}) • Entrega intermediária no caminho",
                "4. Entregar em ${o1.dropoffAddress} (${o1.appName}) • Destino final do corredor (+${dropoffDevMeters}m | Bag: ~${kitchenRes.thermalBagTrapMinutes}m)"
            )
        } else {
            listOf(
                "1. Coletar [${o1.category.emoji} ${o1.category.shortLabel}] em ${o1.restaurantName} (${o1.appName}) • Balcão: ~${estimatedWaitForP1Min}m",
                "2. Coletar [${o2.category.emoji} ${o2.category.shortLabel}] em ${o2.restaurantName} (${o2.appName}) • Desvio: +${pickupDevMeters}m (Balcão: ~${estimatedWaitForP2Min}m | Peso: ${String.format(Locale.US, "%.2f", kitchenRes.kitchenWaitWeightFactor)})",
                "3. Entregar em ${o1.dropoffAddress} (${o1.appName}) • 1ª Entrega prioritária (Bag: ~${kitchenRes.thermalBagTrapMinutes}m)",
                "4. Entregar em ${o2.dropoffAddress} (${o2.appName}) • Desvio final: +${dropoffDevMeters}m"
            )
        }

        // Motivação em texto Premium do Combo
        val defaultJustification = if (isDiamondDeal) {
            "💎 Combo Diamante [${categoryCompat.badgeLabel} • $comboPlatformLabel]: $corridorLabel com ganho líquido de R$ ${String.format(Locale.US, "%.2f", safeNetProfitPerHour)}/h. ${categoryCompat.reason}"
        } else {
            "⚡ Mesclagem [${categoryCompat.badgeLabel} • $comboPlatformLabel]: $corridorLabel com R$ ${String.format(Locale.US, "%.2f", safeNetProfitPerHour)}/h (Score: ${optScore.overallScore.roundToInt()}/100). ${categoryCompat.reason}"
        }

        // 4. Avaliação de desvio multiponto a partir da posição do motorista
        val roundedTotalKm = Math.round(combinedKm * 10.0) / 10.0
        
        // Re-evaluates the pair from the driver position with a fixed 25-minute lead to the first
        // pickup. Its net deviation, extra minutes and pickup/dropoff gaps replace the local
        // figures in the returned combo.
        val haversineEval = HaversineGeoDeviationCalculator.evaluateMultiPointRouteDeviation(
            driverLat = driverLat,
            driverLng = driverLng,
            driverSpeedKmh = driverSpeed,
            offer1 = o1,
            offer2 = o2,
            timeToPickupFirstMin = 25
        )

        // Vetos de segurança espacial utilizando o motor dinâmico do Haversine
        if (haversineEval.statusLevel == DeviationStatusLevel.CRITICAL_EXCESSIVE && !haversineEval.isWithinDynamicTolerance) {
            // The veto needs both a critical status and being outside the dynamic tolerance. A
            // critical result that is still within tolerance passes.
            return null
        }

        // primaryOffer is o1, the earlier pool entry. The extraDeviationMeters stored here is
        // Haversine-based, while the diamond test above used the local figure inflated by 18%.
        return MergedDeliveryCombo(
            id = generateComboId(o1, o2),
            primaryOffer = o1,
            secondaryOffer = o2,
            totalGrossRevenue = totalGrossRevenue,
            combinedDistanceKm = roundedTotalKm,
            extraDeviationMeters = haversineEval.netDeviationMeters,
            estimatedExtraMinutes = haversineEval.estimatedExtraMinutes.roundToInt(),
            fuelCost = Math.round(calcFuelCost * 100.0) / 100.0,
            netProfit = Math.round(calcNetProfit * 100.0) / 100.0,
            netProfitPerHour = Math.round(safeNetProfitPerHour * 100.0) / 100.0,
            slaSafetyScore = slaSafetyScore,
            executionSteps = executionSteps,
            justification = defaultJustification,
            isDiamondDeal = isDiamondDeal,
            corridorAlignmentDeg = combinedAngularDiffDeg,
            corridorDescription = corridorLabel,
            pickup1PairDeviationMeters = haversineEval.distancePickup1ToPickup2Meters,
            dropoff1PairDeviationMeters = haversineEval.distanceDropoff1ToDropoff2Meters,
            haversineEvaluation = haversineEval,
            angularResult = angularRes,
            kitchenResult = kitchenRes,
            optimizationScore = optScore.overallScore,
            categoryBadge = categoryCompat.badgeLabel,
            categoryJustification = categoryCompat.reason,
            isCrossCategory = categoryCompat.isCrossCategory,
            primaryCategory = o1.category,
            secondaryCategory = o2.category,
            hybridChain = null
        )
    }

    /**
     * Gives the initial great-circle bearing from point 1 to point 2 in degrees. atan2 yields
     * −180..180, and adding 360 before the modulo maps that to 0..360. Example: heading due east
     * along the equator gives 90.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)
        
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        
        val theta = atan2(y, x)
        val bearing = (Math.toDegrees(theta) + 360.0) % 360.0
        return bearing.toFloat()
    }

    /**
     * Gives the smallest angle between two bearings, in the range 0..180. Example: 350 and 10
     * differ by 340, which is reported as 20.
     */
    private fun calculateAngularDifference(bearing1: Float, bearing2: Float): Float {
        val diff = abs(bearing1 - bearing2) % 360.0f
        return if (diff > 180.0f) 360.0f - diff else diff
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0], and dividing by 1000
     * gives km.
     */
    private fun calculateGeodeticKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0].toDouble() / 1000.0
    }

    /**
     * Name and address are joined, lowercased and checked group by group, and the first group with
     * a matching substring wins. Mall-type keywords give 10 min, full-service restaurant words
     * give 8, and certain fast-food, pharmacy and convenience names give 3. Substring matching
     * means "center" also matches longer words that contain it. Anything else uses the
     * classifier's default prep time, with empty strings as its first two arguments.
     */
    fun estimateKitchenDelayMinutes(restaurantName: String, address: String): Int {
        val text = "$restaurantName $address".lowercase()
        return when {
            text.contains("shopping") || text.contains("center") || text.contains("bourbon") || 
            text.contains("iguatemi") || text.contains("mall") || text.contains("eldorado") || 
            text.contains("morumbi") || text.contains("piazza") -> 10

            text.contains("pizzaria") || text.contains("churrascaria") || text.contains("barbecue") || 
            text.contains("restaurante") || text.contains("cantina") -> 8

            text.contains("mcdonald") || text.contains("burger king") || text.contains("habib") || 
            text.contains("subway") || text.contains("drogasil") || text.contains("droga raia") || 
            text.contains("farmacia") || text.contains("conveniencia") -> 3

            else -> OfferCategoryClassifier.classify("", "", restaurantName, address).defaultPrepMinutes
        }
    }

    /**
     * Clears only the pool and the current ranking. History, dismissed ids, last-scan time and app
     * count keep their values, and no recalculation is started.
     */
    fun clearPool() {
        _scannedPoolOffers.value = emptyList()
        _rankedCombos.value = emptyList()
    }
}
