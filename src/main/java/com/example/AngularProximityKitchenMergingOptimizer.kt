/*
 * Scores whether two delivery offers can be merged into one run. evaluateAngularProximity compares
 * the pickup-to-dropoff bearings of both offers, and evaluateKitchenWaitWeight estimates the wait
 * at each pickup and how long the first order rides while the second is collected.
 * optimizeDeliveryMerge runs both, then combines them with category compatibility, a
 * cross-platform bonus, route compactness and a net-profit-per-hour proxy into a 0–100 score and
 * an approval flag. When the pair is hybrid and the categories are compatible, the hybrid engine's
 * evaluation replaces the standard route math. The object keeps no mutable state, and its only
 * input beyond the arguments is the device clock used for peak detection.
 */
package com.example

import android.location.Location
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// ============================================================================
// MOTOR HÍBRIDO PRINCIPAL (HYBRID GEOMETRY & KITCHEN OPTIMIZER ENGINE)
// ============================================================================

object AngularProximityKitchenMergingOptimizer {

    /**
     * An exponent above 1 makes the score drop faster than linearly: at a 90° difference the raw
     * 0.5 becomes 0.5^1.45 ≈ 0.366.
     */
    private const val ANGULAR_PRIORITY_EXPONENT = 1.45 // expoente da prioridade angular ((180 - theta)/180)^expoente
    /**
     * Used with the fixed alpha of 0.45 in the wait-weight formula of evaluateKitchenWaitWeight.
     */
    private const val KITCHEN_DECAY_EXPONENT = 1.8 // beta da fórmula p(t) = 1 / (1 + alpha * (t/6)^beta)

    /**
     * 1. Análises Avançadas de Geometria Angular (Bearing & Vector)
     */
    fun evaluateAngularProximity(o1: ScreenPoolOffer, o2: ScreenPoolOffer): AngularProximityResult {
        // Bearing (direção geodésica normalizada 0 a 360 graus) em graus
        val bearing1 = calculateBearing(o1.pickupLat, o1.pickupLng, o1.dropoffLat, o1.dropoffLng)
        // Each bearing is that offer's own pickup-to-dropoff heading, normalized to [0, 360).
        val bearing2 = calculateBearing(o2.pickupLat, o2.pickupLng, o2.dropoffLat, o2.dropoffLng)

        // Abertura Angular Direta (Diferença de bearings / cos similarity)
        val corridorAngleDiff = calculateAngularDifference(bearing1, bearing2)

        // Ângulo de Abertura de Destino (rota do p2 ao d1 comparada à rota do p2 ao d2)
        val bearingP2toD1 = calculateBearing(o2.pickupLat, o2.pickupLng, o1.dropoffLat, o1.dropoffLng)
        // Seen from the second pickup, this compares the heading to the first dropoff with the
        // heading to the second dropoff, so a small value means both dropoffs lie roughly the same
        // way from p2.
        val destinationApertureAngle = calculateAngularDifference(bearingP2toD1, bearing2)

        // Cosseno da similaridade direcional (+1.0 paralelo/mesma rota, -1.0 opostas)
        val thetaRad = Math.toRadians(corridorAngleDiff.toDouble())
        // Both differences lie in [0, 180], so the cosines fall in [-1, 1]; the clamp only absorbs
        // float rounding.
        val cosProximity = cos(thetaRad).toFloat().coerceIn(-1f, 1f)
        val cosAperture = cos(Math.toRadians(destinationApertureAngle.toDouble())).toFloat().coerceIn(-1f, 1f)

        // Cálculo de cosine proximity compacto incorporando abertura de destino
        val compositeCos = if (cosProximity > 0f && cosAperture > 0f) {
            // Both axes point forward, so they are blended 65/35, e.g. cosProximity 0.9 and
            // cosAperture 0.8 give 0.585 + 0.28 = 0.865.
            0.65f * cosProximity + 0.35f * cosAperture
        } else {
            // Otherwise each cosine is floored at 0 before the product, so 0.9 with -0.2, or two
            // opposite axes, give 0.
            max(0f, cosProximity) * max(0f, cosAperture)
        }

        // Prioridade angular exponencial: ((180 - theta) / 180)^1.45
        // Score amigável de 0 a 1 para alinhamento de rota
        val rawAngularScore = max(0f, (180f - corridorAngleDiff) / 180f)
        // Example: a 30° corridor difference gives raw 150/180 ≈ 0.833, and 0.833^1.45 ≈ 0.768.
        val angularProximityScore = rawAngularScore.toDouble().pow(ANGULAR_PRIORITY_EXPONENT).toFloat().coerceIn(0f, 1f)

        // Classificação de Corredor
        val corridorType = when {
            // The branches are checked in order. COLINEAR also needs an aperture of 20° or less,
            // so a 10° corridor with a 25° aperture becomes PARALLEL_CORRIDOR.
            corridorAngleDiff <= 15.0f && destinationApertureAngle <= 20.0f -> AngularCorridorType.COLINEAR_HIGHWAY
            corridorAngleDiff <= 32.0f -> AngularCorridorType.PARALLEL_CORRIDOR
            corridorAngleDiff <= 50.0f -> AngularCorridorType.ADJACENT_SECTOR
            corridorAngleDiff <= 70.0f -> AngularCorridorType.TRANSVERSAL_DIVERGENT
            else -> AngularCorridorType.OPPOSITE_BACKTRACKING
        }

        // This threshold is independent of the classification: up to 65° is always compatible, and
        // 65–75° is compatible only when the dropoffs are within 1 km. A 72° pair labelled
        // OPPOSITE_BACKTRACKING can therefore still pass. The distance is computed only when the
        // first test fails.
        val isCompatible = corridorAngleDiff <= 65f || (corridorAngleDiff <= 75f && calculateGeodeticKm(o1.dropoffLat, o1.dropoffLng, o2.dropoffLat, o2.dropoffLng) <= 1.0)

        // Every message embeds the corridor difference rounded to whole degrees.
        val explanation = when (corridorType) {
            AngularCorridorType.COLINEAR_HIGHWAY -> "Alinhamento linear perfeito (${corridorAngleDiff.roundToInt()}°): ambos os destinos seguem na mesma via expressa/avenida radial."
            AngularCorridorType.PARALLEL_CORRIDOR -> "Corredor paralelo forte (${corridorAngleDiff.roundToInt()}°): divergência mínima de percurso viário."
            AngularCorridorType.ADJACENT_SECTOR -> "Bairros adjacentes (${corridorAngleDiff.roundToInt()}°): entrega complementar com desvio transversal contido."
            AngularCorridorType.TRANSVERSAL_DIVERGENT -> "Ângulo transversal (${corridorAngleDiff.roundToInt()}°): desvio considerável; viável apenas com alta tarifa."
            AngularCorridorType.OPPOSITE_BACKTRACKING -> "Veto angular (${corridorAngleDiff.roundToInt()}°): rotas em direções opostas (risco crítico de contra-fluxo)."
        }

        // angularCosineSimilarity receives the composite value blending both cosines, not the raw corridor
        // cosine.
        return AngularProximityResult(
            bearingP1toD1 = bearing1,
            bearingP2toD2 = bearing2,
            corridorAngleDiffDeg = corridorAngleDiff,
            destinationApertureDeg = destinationApertureAngle,
            angularCosineSimilarity = compositeCos,
            angularProximityScore = angularProximityScore,
            corridorClassification = corridorType,
            isCompatibleAngularly = isCompatible,
            explanation = explanation
        )
    }

    /**
     * 2. Otimização Rigorosa da Espera no Restaurante (Restaurant Thermal Wait Analysis)
     */
    fun evaluateKitchenWaitWeight(o1: ScreenPoolOffer, o2: ScreenPoolOffer, transitP1toP2Minutes: Double): KitchenWaitAnalysisResult {
        // Horário de pico detectado
        val calendar = Calendar.getInstance()
        // Calendar.getInstance() reads the device's default time zone, so peak detection follows
        // local device time.
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // Example: 11:45 becomes 11.75 hours.
        val timeDecimal = hour.toDouble() + (minute.toDouble() / 60.0)

        // The ranges are inclusive: lunch is 11:45–14:00 and dinner 19:15–22:00. 14:00 itself
        // counts, while 14:01 (≈14.017) does not.
        val isLunchPeak = timeDecimal in 11.75..14.0
        val isDinnerPeak = timeDecimal in 19.25..22.0
        val isPeak = isLunchPeak || isDinnerPeak

        // Multiplicador de carga de trabalho da cozinha (Peak-hour kitchen modeler)
        val peakMultiplier = if (isPeak) 1.35f else 1.0f

        // Tempos base de cada coleta baseados no nome/tipo
        val baseWait1 = max(estimateSingleRestaurantWait(o1.restaurantName, o1.pickupAddress, o1.category), 1)
        // Both base waits are floored at 1 minute before any scaling.
        val baseWait2 = max(estimateSingleRestaurantWait(o2.restaurantName, o2.pickupAddress, o2.category), 1)

        // Ajustar as janelas de espera com a carga da cozinha
        val peakFactor = if (o1.category.isThermalSensitive || o2.category.isThermalSensitive || o1.category == RideDeliveryCategory.MERCADO || o2.category == RideDeliveryCategory.MERCADO) peakMultiplier else 1.0f
        // The peak multiplier applies to both pickups if either order is thermal-sensitive or
        // MERCADO, e.g. a base of 9 at peak gives 9 × 1.35 = 12.15, rounded to 12.
        val finalWait1 = (baseWait1 * peakFactor).roundToInt().coerceAtLeast(1)
        val finalWait2 = (baseWait2 * peakFactor).roundToInt().coerceAtLeast(1)

        // The total wait feeds the task-minute sum only on the standard (non-hybrid) path of
        // optimizeDeliveryMerge.
        val totalWait = finalWait1 + finalWait2

        // Only thermal-sensitive categories count as food here; MERCADO affects the peak factor
        // but not this flag.
        val hasAnyFood = o1.category.isThermalSensitive || o2.category.isThermalSensitive

        // Simulação e cálculo da degradação do calor (Thermal Degradation Model)
        // A 1ª refeição gasta tempo (espera no 2º restaurante + trânsito p1->p2) no embornal térmico:
        val thermalDegradationMins = (transitP1toP2Minutes + finalWait2).roundToInt()

        // Score de Retenção Térmica: inversamente proporcional à exposição total ao ar frio/paradas (transitP1toP2 + finalWait2)
        // 100 = perfeito, - 5 pontos a cada minuto excedendo a zona confortável.
        val retentionScore = if (hasAnyFood) {
            // Example: 3.2 transit minutes plus a 9-minute wait gives 12.2, rounded to 12. That is
            // 8 minutes of excess, so the score is 100 − 40 = 60, never below 5. Without food the
            // score is 100 minus the wait, but never below 85.
            val excessTime = (thermalDegradationMins - 4).coerceAtLeast(0)
            (100 - excessTime * 5).coerceIn(5, 100)
        } else {
            (100 - finalWait2).coerceIn(85, 100) // Sem comida, degradação reduzida
        }

        // Fórmula do Peso de Risco de Espera do Pedido:
        // p(t) = 1 / (1 + alpha * (waitWindow/6)^beta)
        // Onde alpha = 0.45 e beta = 1.8
        val waitTimeNormalized = finalWait2.toDouble() / 6.0
        // Example: a 6-minute wait normalizes to 1 and gives 1/1.45 ≈ 0.69, while 12 minutes gives
        // 2^1.8 ≈ 3.48, so 1/(1 + 1.567) ≈ 0.39.
        val weightFactor = (1.0 / (1.0 + 0.45 * waitTimeNormalized.pow(KITCHEN_DECAY_EXPONENT))).toFloat()

        // Correção baseada na retenção térmica estimada
        val thermalPreservationModifier = (retentionScore / 100f).coerceIn(0.2f, 1.0f)
        // The retention modifier is clamped to 0.2–1 and the product to 0.08–1, e.g. 0.69 × 0.60 ≈
        // 0.41.
        val finalKitchenWeight = (weightFactor * thermalPreservationModifier).coerceIn(0.08f, 1.0f)

        val riskLevel = if (!hasAnyFood) {
            // For non-thermal loads only the second pickup's wait matters: up to 4, up to 10, or
            // longer.
            if (finalWait2 <= 4) KitchenRiskLevel.MINIMAL_QUICK_GRAB else if (finalWait2 <= 10) KitchenRiskLevel.ACCEPTABLE_NORMAL else KitchenRiskLevel.HIGH_DELAY_RISK
        } else {
            // The checks run in order. CRITICAL needs both a wait over 13 and a degradation over
            // 18, so a 14-minute wait with 16 degradation minutes ends as HIGH_DELAY_RISK.
            if (finalWait2 <= 4 && thermalDegradationMins <= 7) KitchenRiskLevel.MINIMAL_QUICK_GRAB
            else if (finalWait2 <= 8 && thermalDegradationMins <= 13) KitchenRiskLevel.ACCEPTABLE_NORMAL
            else if (finalWait2 > 13 && thermalDegradationMins > 18) KitchenRiskLevel.CRITICAL_COLD_FOOD
            else KitchenRiskLevel.HIGH_DELAY_RISK
        }

        // Besides the CRITICAL veto, any second-pickup wait over 15 minutes fails, even for
        // non-food loads.
        val isAcceptable = (riskLevel != KitchenRiskLevel.CRITICAL_COLD_FOOD) && (finalWait2 <= 15)

        // Numbers are formatted with Locale.US so the decimal separator is always a dot, whatever
        // the device locale.
        val explanation = if (!hasAnyFood) {
            "Carga não térmica (${o1.category.shortLabel} + ${o2.category.shortLabel}): zero risco de perda térmica, espera estimada ~${finalWait2}m. Fator peso: ${"%.2f".format(Locale.US, finalKitchenWeight)}."
        } else {
            when (riskLevel) {
                KitchenRiskLevel.MINIMAL_QUICK_GRAB -> "Espera rápida (~${finalWait2}m no 2º ponto). Comida #1 fica apenas ~${thermalDegradationMins}m na bag. Fator peso: ${"%.2f".format(Locale.US, finalKitchenWeight)}."
                KitchenRiskLevel.ACCEPTABLE_NORMAL -> "Espera padrão (~${finalWait2}m). Retenção térmica de ~${thermalDegradationMins}m compatível com embalagem padrão. Fator peso: ${"%.2f".format(Locale.US, finalKitchenWeight)}."
                KitchenRiskLevel.HIGH_DELAY_RISK -> "Atenção: ~${finalWait2}m de espera em ${o2.restaurantName}. Risco de esfriar pedido #1 (${thermalDegradationMins}m na bag). Fator peso reduzido para ${"%.2f".format(Locale.US, finalKitchenWeight)}."
                KitchenRiskLevel.CRITICAL_COLD_FOOD -> "Veto por espera excessiva: ~${finalWait2}m no balcão e ~${thermalDegradationMins}m de comida presa na mochila. Risco extremo de reclamação."
            }
        }

        // peakMultiplierFactor stores the applied factor, which is 1.0 at peak time when no
        // qualifying category is present.
        return KitchenWaitAnalysisResult(
            waitMinutesPickup1 = finalWait1,
            waitMinutesPickup2 = finalWait2,
            totalWaitMinutes = totalWait,
            isPeakDemandTime = isPeak,
            peakMultiplierFactor = peakFactor,
            thermalBagTrapMinutes = thermalDegradationMins,
            thermalBagSafetyScore = retentionScore,
            kitchenWaitWeightFactor = finalKitchenWeight,
            isKitchenAcceptable = isAcceptable,
            riskLevel = riskLevel,
            explanation = explanation
        )
    }

    /**
     * 3. Avaliação Composta, Cross-platform e Roteamento Eficiente (Route Compactness merger ranking)
     */
    fun optimizeDeliveryMerge(
        o1: ScreenPoolOffer,
        o2: ScreenPoolOffer,
        costPerKm: Double,
        mergingPolicy: CategoryMergingPolicy = CategoryMergingPolicy.SMART_COMPATIBLE,
        allowedCategories: Set<RideDeliveryCategory> = RideDeliveryCategory.entries.toSet(),
        vehicleProfile: VehicleCargoProfile = VehicleCargoProfile.MOTO_COM_BAU,
        driverLat: Double = -23.561684,
        driverLng: Double = -46.655981
    ): OptimizationCompositeScore {
        // Passo 0: Checando matriz de compatibilidade de categorias do restaurante/itens
        val catCompat = CategoryMergingRules.evaluateCompatibility(o1.category, o2.category, mergingPolicy, allowedCategories)

        // Calcular distâncias intermodais
        val p1ToP2Km = calculateGeodeticKm(o1.pickupLat, o1.pickupLng, o2.pickupLat, o2.pickupLng)
        // The straight-line km between pickups is converted to minutes at 28 km/h, e.g. 1.4 km
        // gives 3 minutes.
        val transitP1toP2Minutes = p1ToP2Km / 28.0 * 60.0 // velocidade urbana 28km/h -> min

        // Both analyses always run, so the result carries them even on the hybrid path.
        val angularResult = evaluateAngularProximity(o1, o2)
        val kitchenResult = evaluateKitchenWaitWeight(o1, o2, transitP1toP2Minutes)

        // Bônus de agregação cross-platform (+15%) para trocar rotas ociosas
        val isCrossPlatform = !o1.appName.equals(o2.appName, ignoreCase = true)
        // Offers count as cross-platform when their app names differ, ignoring case.
        val crossPlatformBonus = if (isCrossPlatform) 1.15f else 1.0f

        // Passo 1: Verificar eligibilidade do cálculo híbrido
        val isHybrid = HybridParcelPassengerEngine.isHybridPair(o1, o2)
        // The hybrid engine is consulted only for compatible categories. An incompatible hybrid
        // pair falls through to the standard path, where the category check rejects it.
        val hybridEval = if (isHybrid && catCompat.isCompatible) {
            HybridParcelPassengerEngine.evaluateHybridMerge(o1, o2, vehicleProfile, mergingPolicy, costPerKm, driverLat, driverLng)
        } else {
            null
        }

        // Caso seja híbrido compatível, usar o score calculado pelo Motor de Paradas Composto!
        if (hybridEval != null) {
            // Calcular métricas exigidas pela UI para o híbrido
            val maxDirectKmHybrid = max(o1.distanceKm, o2.distanceKm)
            // The longest direct trip is divided by the hybrid tour measured from the first
            // pickup. The denominator is at least 1 km, and the result is clamped to 0.45–1.
            val tCompactnessHybrid = (maxDirectKmHybrid / max(1.0, hybridEval.routeFromFirstPickupKm)).toFloat().coerceIn(0.45f, 1.0f)
            
            val hGrossRev = o1.value + o2.value
            val hFuelCost = hybridEval.totalTourKm * costPerKm
            // Net profit is floored at zero, so a loss-making tour gives a 0 hourly rate rather
            // than a negative one.
            val hNetProfit = max(0.0, hGrossRev - hFuelCost)
            val hDriveMin = hybridEval.totalTourKm / 28.0 * 60.0
            // Example: a 7 km tour is 15 driving minutes plus 3 = 18. With a value sum of 30 and a
            // cost of 0.5/km, the net is 26.5, which gives ≈ 88.3/h.
            val hTaskMin = hDriveMin + 3.0 // acréscimo fixo de 3 min
            val hNetPhr = if (hTaskMin > 0) (hNetProfit / hTaskMin) * 60.0 else 0.0
            // Continuing the example, 88.3/40 ≈ 2.21, inside the 0.25–2.5 clamp.
            val hFinancialMult = (hNetPhr / 40.0).toFloat().coerceIn(0.25f, 2.5f)
            // A passenger safety score of 60 or less still keeps a 0.6 factor.
            val hSafetyFactor = (hybridEval.passengerRatingSafetyScore / 100f).coerceIn(0.6f, 1.0f)
            
            // An unapproved hybrid scores 0 regardless of its finances.
            val hScore = if (hybridEval.isApproved) {
                (42f * hFinancialMult * hSafetyFactor * crossPlatformBonus * hybridEval.scoreMultiplier).coerceIn(0f, 100f)
            } else {
                0f
            }

            // The hybrid path approves at a score of 40, lower than the 45 used on the standard
            // path.
            val isFinalApproved = catCompat.isCompatible && hybridEval.isApproved && hScore >= 40f

            val appsInfoHybrid = if (isCrossPlatform) "${o1.appName} ⨁ ${o2.appName} (Multi-App)" else "${o1.appName} (Mesmo App)"
            val summaryHybrid = if (isFinalApproved) {
                "✅ Híbrido Estudado [$appsInfoHybrid • ${hybridEval.strategyLabel}]: ${hybridEval.marketJustification} Retorno R$ ${"%.2f".format(Locale.US, hNetPhr)}/h."
            } else {
                "❌ Híbrido Rejeitado: ${hybridEval.marketJustification}"
            }

            // This returns early. The badge takes the hybrid strategy label only when approved,
            // but the reason is always the hybrid justification.
            return OptimizationCompositeScore(
                overallScore = hScore,
                angularResult = angularResult,
                kitchenResult = kitchenResult,
                isCrossPlatform = isCrossPlatform,
                crossPlatformBonus = crossPlatformBonus,
                transitEfficiencyFactor = tCompactnessHybrid,
                isApproved = isFinalApproved,
                recommendationSummary = summaryHybrid,
                categoryCompatibility = catCompat.copy(
                    badgeLabel = if (isFinalApproved) hybridEval.strategyLabel else catCompat.badgeLabel,
                    reason = hybridEval.marketJustification
                ),
                hybridChain = hybridEval
            )
        }

        // Passo 2: Cálculo da Eficiência da Rota Consolidada
        val maxDirectKm = max(o1.distanceKm, o2.distanceKm)

        // Transição composta: p1 -> p2 -> d1 -> d2
        val d1ToD2Km = calculateGeodeticKm(o1.dropoffLat, o1.dropoffLng, o2.dropoffLat, o2.dropoffLng)
        // The pickup-to-pickup and dropoff-to-dropoff straight lines are summed and inflated by
        // 1.18.
        val totalReroutedKm = (p1ToP2Km + d1ToD2Km) * 1.18 // fator de sinuosidade viária no divert
        // Example: a 5 km longest trip with 1 km between pickups and 1.5 km between dropoffs gives
        // 2.95 rerouted km and 7.95 km total. That is a compactness of 5/7.95 ≈ 0.63, and a veto,
        // since approval needs at most 2.8 rerouted km.
        val totalRouteKm = maxDirectKm + totalReroutedKm

        // index compobinado: distâncias diretas vs remontadas.
        val routeCompactnessIndexVal = (maxDirectKm / totalRouteKm).toFloat().coerceIn(0.4f, 1.0f)

        // Cálculo do valor/hora rigoroso (Net Proxy = valueSum - totalRouteKm * costPerKm)
        val grossRevenueSum = o1.value + o2.value
        // Task time is the driving time at 28 km/h plus both kitchen waits, e.g. 7.95 km ≈ 17
        // minutes plus the waits.
        val taskMinutesSum = totalRouteKm / 28.0 * 60.0 + kitchenResult.totalWaitMinutes
        val fuelCostTotal = totalRouteKm * costPerKm
        val netProxyTotal = max(0.0, grossRevenueSum - fuelCostTotal)
        // A zero task time yields 0 instead of dividing by zero.
        val netProfitPerHourProxy = if (taskMinutesSum > 0) (netProxyTotal / taskMinutesSum) * 60.0 else 0.0

        // The hourly proxy is clamped to 0.2–2.5, a slightly lower floor than the hybrid path's
        // 0.25.
        val profitPerHourMultiplier = (netProfitPerHourProxy / 40.0).toFloat().coerceIn(0.2f, 2.5f) // 40 R$/h baseline

        // Fórmula Ranking: 
        // Score Final = 40 * Profit_Hb * ( angularProximityScore ) * ( kitchenWaitWeightFactor ) * crossPlatformBonus * routeCompactnessIndex * scoreMultiplier da categoria
        val baseFactorScore = 40f * profitPerHourMultiplier
        // Example: a multiplier of 1.5 gives a base of 60. With angular 0.768, kitchen 0.69, no
        // bonus and compactness 0.9, the score is ≈ 28.6, below the 45 approval threshold.
        val rawScore = baseFactorScore * angularResult.angularProximityScore * kitchenResult.kitchenWaitWeightFactor * crossPlatformBonus * routeCompactnessIndexVal
        // The category multiplier applies last, and the result is clamped to 0–100.
        val finalScore = (rawScore * catCompat.scoreMultiplier).coerceIn(0f, 100f)

        // Regras de Aprovação/Veto
        val isFinalApproved = catCompat.isCompatible && angularResult.isCompatibleAngularly && kitchenResult.isKitchenAcceptable && finalScore >= 45f && totalReroutedKm <= 2.8

        val appsInfo = if (isCrossPlatform) "${o1.appName} ⨁ ${o2.appName} (Multi-App)" else "${o1.appName} (Mesmo App)"

        // A category rejection takes precedence in the summary. Any other failure always quotes
        // the angle and the wait, even when the score or the rerouted distance caused it.
        val summary = if (!catCompat.isCompatible) {
            "❌ Rejeitada por categoria: ${catCompat.reason}"
        } else if (isFinalApproved) {
            "✅ Otimização Aprovada [$appsInfo • ${catCompat.badgeLabel}]: ${angularResult.corridorClassification.label} e retorno de R$ ${"%.2f".format(Locale.US, netProfitPerHourProxy)}/h."
        } else {
            "❌ Rejeitada: Desalinhamento angular (${angularResult.corridorAngleDiffDeg.roundToInt()}°) ou retenção na cozinha (${kitchenResult.waitMinutesPickup2}m)."
        }

        // hybridChain is null on this path, even when the pair was hybrid but
        // category-incompatible.
        return OptimizationCompositeScore(
            overallScore = finalScore,
            angularResult = angularResult,
            kitchenResult = kitchenResult,
            isCrossPlatform = isCrossPlatform,
            crossPlatformBonus = crossPlatformBonus,
            transitEfficiencyFactor = routeCompactnessIndexVal,
            isApproved = isFinalApproved,
            recommendationSummary = summary,
            categoryCompatibility = catCompat,
            hybridChain = null
        )
    }

    // ---- HELPER LIBRARIES & MATHS ----

    /**
     * Modelador heurístico de tempo de espera do restaurante, adaptando aos hábitos do mercado e infraestrutura (Brasil).
     */
    fun estimateSingleRestaurantWait(restaurantName: String, address: String, category: RideDeliveryCategory? = null): Int {
        // Name and address are joined and lowercased, so a keyword in the address matches just as
        // one in the name would.
        val key = "$restaurantName $address".lowercase()
        // The first matching branch wins and matching is by substring. Mall keywords beat the
        // MERCADO check, so a market inside a mall gets 12. With no match, the category's default
        // applies, or 5 when the category is null.
        return when {
            key.contains("shopping") || key.contains("center") || key.contains("bourbon") || 
            key.contains("iguatemi") || key.contains("mall") || key.contains("eldorado") || 
            key.contains("morumbi") || key.contains("piazza") || key.contains("plaza") -> 12
            category == RideDeliveryCategory.MERCADO -> 11
            key.contains("pizzaria") || key.contains("churrascaria") || key.contains("barbecue") || 
            key.contains("restaurante") || key.contains("cantina") || key.contains("parrilla") -> 9
            key.contains("dark kitchen") || key.contains("kitchen hub") || key.contains("cozinha virtual") -> 7
            key.contains("padaria") || key.contains("panificadora") || key.contains("cafe") || 
            key.contains("lanchonete") || key.contains("pastelaria") -> 5
            key.contains("mcdonald") || key.contains("burger king") || key.contains("habib") || 
            key.contains("subway") || key.contains("bobs") || key.contains("kfc") -> 3
            key.contains("drogasil") || key.contains("droga raia") || key.contains("farmacia") || 
            key.contains("drogaria") || key.contains("oxxo") || key.contains("conveniencia") || 
            key.contains("pague menos") || key.contains("sao paulo drogaria") -> 2
            else -> category?.defaultPrepMinutes ?: 5
        }
    }

    /**
     * The initial great-circle bearing from the first point toward the second, in degrees.
     */
    fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val startLat = Math.toRadians(lat1)
        val endLat = Math.toRadians(lat2)

        // The longitude difference is not wrapped, and sin and cos make a ±360° offset irrelevant.
        val dLng = Math.toRadians(lon2 - lon1)

        val y = sin(dLng) * cos(endLat)
        val x = cos(startLat) * sin(endLat) - sin(startLat) * cos(endLat) * cos(dLng)

        // atan2 returns a value in (-180°, 180°] once converted to degrees.
        val radians = atan2(y, x)
        val degrees = Math.toDegrees(radians)

        // Shifts the result into [0, 360), e.g. -90° becomes 270°.
        return ((degrees + 360.0) % 360.0).toFloat()
    }

    /**
     * The smallest angle between two headings, in [0, 180], e.g. 350° and 10° differ by 340, which
     * folds to 20.
     */
    fun calculateAngularDifference(b1: Float, b2: Float): Float {
        var diff = abs(b1 - b2) % 360f
        if (diff > 180f) diff = 360f - diff
        return diff
    }

    /**
     * Distances come from Location.distanceBetween, which fills results[0] in meters, converted
     * here to km.
     */
    fun calculateGeodeticKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        return try {
            val results = FloatArray(1)
            Location.distanceBetween(lat1, lon1, lat2, lon2, results)
            results[0] / 1000.0
        } catch (e: Throwable) {
            // Fallback: fórmula de Haversine
            val R = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0)
            // The atan2 form of the central angle keeps the result accurate for both tiny and
            // near-antipodal separations.
            val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
            R * c
        }
    }
}
