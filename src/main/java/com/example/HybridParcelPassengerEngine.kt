/*
 * Decides whether one passenger ride and one parcel delivery can be chained by a single driver,
 * and builds the route plan it prefers. evaluateHybridMerge first filters the pair with
 * isHybridPair and isEligibleHybridCargo. It then estimates road distances as Haversine distance
 * times a circuity factor, and converts them to minutes at a fixed average speed. Up to three
 * orderings are modelled: co-carry, parcel drop first, and passenger first. Each is gated by
 * distance and delay limits, and each one that passes is scored; the highest score wins. When no
 * ordering passes, buildRejected supplies a fixed unsafe result; the object itself holds only
 * constants, so every call is independent.
 */
package com.example

import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object HybridParcelPassengerEngine {

    // Parâmetros de trânsito urbano
    private const val AVERAGE_URBAN_SPEED_KMH = 28.0
    /**
     * Converts straight-line km into estimated road km, so 1.0 km in a straight line becomes 1.18
     * km of driving.
     */
    private const val URBAN_CIRCUITY_FACTOR = 1.18 // Fator linha reta -> rota viária
    private const val MAX_HANDOFF_GAP_KM = 2.2
    /**
     * Applies to the drop-first chain unless the policy is ALL_CROSS_CATEGORY, which raises the
     * limit to 9.5 minutes.
     */
    private const val MAX_PRE_BOARD_DELAY_DROP_FIRST_MIN = 7.2 // Atraso máximo do passageiro quando o pacote é entregue antes
    /**
     * Under ALL_CROSS_CATEGORY the co-carry chain uses 6.5 minutes instead of this value.
     */
    private const val MAX_PRE_BOARD_DELAY_CO_CARRY_MIN = 4.8 // Atraso máximo do passageiro ao coletar o pacote antes do embarque
    /**
     * Only the co-carry and passenger-first chains are checked against this window.
     */
    private const val MAX_PARCEL_WINDOW_MINUTES = 38.0 // Prazo total em que a carga pode ficar no veículo

    /**
     * Returns true only when exactly one of the two offers carries passengers; two rides or two
     * deliveries both give false.
     */
    fun isHybridPair(o1: ScreenPoolOffer, o2: ScreenPoolOffer): Boolean {
        val t1 = o1.category.isPassengerTransport
        val t2 = o2.category.isPassengerTransport
        return t1 != t2
    }

    /**
     * Passenger categories never count as cargo. After that the policy decides: SAME_CATEGORY_ONLY
     * rejects every category, SMART_COMPATIBLE accepts only the two listed categories, and
     * ALL_CROSS_CATEGORY accepts any non-passenger category.
     */
    fun isEligibleHybridCargo(category: RideDeliveryCategory, policy: CategoryMergingPolicy): Boolean {
        if (category.isPassengerTransport) return false
        return when (policy) {
            CategoryMergingPolicy.SAME_CATEGORY_ONLY -> false
            CategoryMergingPolicy.SMART_COMPATIBLE -> {
                // Modo inteligente só aceita encomenda/frete e farmácia
                category == RideDeliveryCategory.ENCOMENDA_FRETE || 
                category == RideDeliveryCategory.FARMACIA
            }
            CategoryMergingPolicy.ALL_CROSS_CATEGORY -> true
        }
    }

    /**
     * costPerKm is charged on every route km when computing net profit. driverLat and driverLng
     * default to a fixed coordinate whenever no position is passed in.
     */
    fun evaluateHybridMerge(
        o1: ScreenPoolOffer,
        o2: ScreenPoolOffer,
        vehicleProfile: VehicleCargoProfile = VehicleCargoProfile.MOTO_COM_BAU,
        policy: CategoryMergingPolicy = CategoryMergingPolicy.SMART_COMPATIBLE,
        costPerKm: Double = 0.20,
        driverLat: Double = -23.561684,
        driverLng: Double = -46.655981
    ): HybridChainEvaluation {
        // Roles are assigned before validation so that rejections can still report both offers.
        // When both offers are passenger rides, o1 becomes the passenger; when neither is, o2
        // does.
        val passengerOffer = if (o1.category.isPassengerTransport) o1 else o2
        val parcelOffer = if (o1.category.isPassengerTransport) o2 else o1

        if (!isHybridPair(o1, o2)) {
            return buildRejected(parcelOffer, passengerOffer, "Par não é híbrido (necessita 1 corrida de passageiro e 1 entrega).")
        }

        // isEligibleHybridCargo would also reject this policy, but checking it here first gives
        // this case its own reason text.
        if (policy == CategoryMergingPolicy.SAME_CATEGORY_ONLY) {
            return buildRejected(parcelOffer, passengerOffer, "Política Mesma Categoria exige corridas da mesma categoria.")
        }

        // Under ALL_CROSS_CATEGORY this check cannot fail, because passenger categories were
        // already excluded. As a result, the 5.5-minute grab wait below is only reachable under
        // that policy.
        if (!isEligibleHybridCargo(parcelOffer.category, policy)) {
            return buildRejected(parcelOffer, passengerOffer, "Modo Inteligente veta ${parcelOffer.category.shortLabel} com passageiro por risco de odor, volume ou temperatura.")
        }

        // Tempo médio de coleta na loja em minutos (tempo parado)
        val parcelGrabWaitMin = if (parcelOffer.category == RideDeliveryCategory.ENCOMENDA_FRETE || parcelOffer.category == RideDeliveryCategory.FARMACIA) 2.0 else 5.5

        // Coordenadas de coleta e entrega das corridas
        val pParcelPickupLat = parcelOffer.pickupLat
        val pParcelPickupLng = parcelOffer.pickupLng
        val pParcelDropoffLat = parcelOffer.dropoffLat
        val pParcelDropoffLng = parcelOffer.dropoffLng

        val pPassPickupLat = passengerOffer.pickupLat
        val pPassPickupLng = passengerOffer.pickupLng
        val pPassDropoffLat = passengerOffer.dropoffLat
        val pPassDropoffLng = passengerOffer.dropoffLng

        // Distância de cada corrida: maior entre a informada e a Haversine ajustada pelo fator de circuito urbano
        val rawParcelDistKm = haversineKm(pParcelPickupLat, pParcelPickupLng, pParcelDropoffLat, pParcelDropoffLng) * URBAN_CIRCUITY_FACTOR
        // Takes the larger of the reported and estimated distances. For example, a 3.0 km straight
        // line gives 3.54 km, which beats a reported 3.2 km.
        val parcelRideDistKm = maxOf(parcelOffer.distanceKm, rawParcelDistKm)

        val rawPassDistKm = haversineKm(pPassPickupLat, pPassPickupLng, pPassDropoffLat, pPassDropoffLng) * URBAN_CIRCUITY_FACTOR
        val passRideDistKm = maxOf(passengerOffer.distanceKm, rawPassDistKm)

        // Haversine da posição atual do motorista para cada ponto de coleta
        val driverToParcelKm = haversineKm(driverLat, driverLng, pParcelPickupLat, pParcelPickupLng) * URBAN_CIRCUITY_FACTOR
        val driverToPassKm = haversineKm(driverLat, driverLng, pPassPickupLat, pPassPickupLng) * URBAN_CIRCUITY_FACTOR
        // This is the baseline for pre-board delay; every chain measures the passenger's extra
        // wait against it. A 1.5 km approach takes 1.5 / 28 × 60 ≈ 3.21 minutes.
        val directTimeToPassMin = travelMinutes(driverToPassKm)

        // Shared by all three chains. Because a later chain replaces bestChain only with a
        // strictly higher score, a tie keeps the earlier chain.
        var bestChain: HybridChainEvaluation? = null
        var maxScore = Double.NEGATIVE_INFINITY

        // ---------------------------------------------------------
        // MODELAR ESTRATÉGIA 1: COLETA ÚNICA COMBINADA (CO-CARRY)
        // ---------------------------------------------------------
        // Veículo deve suportar transporte conjunto; carga não pode ser sensível a temperatura nem de mercado
        if (vehicleProfile.supportsCoCarry && !parcelOffer.category.isThermalSensitive && parcelOffer.category != RideDeliveryCategory.MERCADO) {
            // This leg runs from the parcel pickup to the passenger pickup. The second leg runs
            // from the passenger dropoff to the parcel dropoff, so the parcel rides along for the
            // whole trip.
            val handoffDistKm = haversineKm(pParcelPickupLat, pParcelPickupLng, pPassPickupLat, pPassPickupLng) * URBAN_CIRCUITY_FACTOR
            val handoffDistKm2 = haversineKm(pPassDropoffLat, pPassDropoffLng, pParcelDropoffLat, pParcelDropoffLng) * URBAN_CIRCUITY_FACTOR

            // Tempo até chegar ao passageiro depois de coletar a carga
            val completeWaitAtPassReachMin = travelMinutes(driverToParcelKm + handoffDistKm) + parcelGrabWaitMin
            // Extra minutes the passenger waits compared with a direct pickup, floored at zero.
            // Example: 1.0 km to the parcel plus 1.0 km handoff takes 4.29 minutes, plus 2.0
            // minutes of grab wait gives 6.29. Subtracting the 3.21-minute direct approach leaves
            // 3.07, which is within 4.8.
            val preBoardDelayMin = maxOf(0.0, completeWaitAtPassReachMin - directTimeToPassMin)

            // Tempo total que a carga/pacote fica transportada no veículo
            val totalChainTimeAfterGrabMin = travelMinutes(handoffDistKm + passRideDistKm + handoffDistKm2) + parcelGrabWaitMin

            // Quilometragem total da rota de combinação
            val combinedComboDistKm = handoffDistKm + passRideDistKm + handoffDistKm2
            val totalFullRouteKm = driverToParcelKm + combinedComboDistKm
            // Compares the two rides' own lengths against the combined route. Example: 3.54 + 5.0
            // − (1.0 + 5.0 + 1.2) = 1.34 km saved.
            val deadheadSavingsKm = maxOf(0.0, parcelRideDistKm + passRideDistKm - combinedComboDistKm)

            // Verificar SLAs e Tolerâncias de Tempo
            val maxDeviationMinAllowed = if (policy == CategoryMergingPolicy.ALL_CROSS_CATEGORY) 6.5 else MAX_PRE_BOARD_DELAY_CO_CARRY_MIN
            // All four gates must hold: the first handoff is at most 1.45 km, the second at most
            // 2.2 km, the delay is within the policy limit, and the parcel's time on board fits
            // the window.
            if (handoffDistKm <= 1.45 && handoffDistKm2 <= 2.2 && preBoardDelayMin <= maxDeviationMinAllowed && totalChainTimeAfterGrabMin <= MAX_PARCEL_WINDOW_MINUTES) {
                
                // Estimar Lucro Líquido e Score do roteiro
                val totalChainValueReais = parcelOffer.value + passengerOffer.value
                // Adds one fixed minute on top of the grab wait.
                val totalChainTimeMin = travelMinutes(totalFullRouteKm) + parcelGrabWaitMin + 1.0
                val netProfitReais = maxOf(0.0, totalChainValueReais - (totalFullRouteKm * costPerKm))
                // The 1-minute floor prevents division by zero. Example: 20 reais net over 30
                // minutes gives 40 reais per hour.
                val netReaisPerHour = (netProfitReais / maxOf(1.0, totalChainTimeMin)) * 60.0

                // Avaliar risco de cancelamento e segurança
                val ratioDelay = preBoardDelayMin / maxDeviationMinAllowed
                // Risk scales with the share of allowed delay used, clamped to 3–28. Example: a
                // 2.4-minute delay against a 4.8 limit gives 0.5 × 24 = 12.
                val estimatedCancelRisk = (ratioDelay * 24.0).roundToInt().coerceIn(3, 28)
                // Each delay minute costs 3 points, clamped to 84–99. A 3.07-minute delay gives
                // 100 − 9 = 91.
                val ratingSafety = (100 - (preBoardDelayMin * 3.0).roundToInt()).coerceIn(84, 99)

                // Locale.US forces a dot as the decimal separator in the formatted delays.
                val customizedSteps = listOf(
                    "1. 📦 Coletar [${parcelOffer.category.shortLabel}] em ${parcelOffer.restaurantName} (${parcelOffer.appName}) • Guardar no ${vehicleProfile.shortLabel} (~${parcelGrabWaitMin.roundToInt()}m)",
                    "2. 🏍️ Buscar passageiro (${passengerOffer.appName}) a +${(handoffDistKm * 1000.0).roundToInt()}m • Atraso pré-embarque: +${String.format(Locale.US, "%.1f", preBoardDelayMin)}m",
                    "3. 🏁 Viagem DIRETA 5⭐ até ${passengerOffer.dropoffAddress} (0 paradas intermediárias)",
                    "4. 📬 Finalizar pacote em ${parcelOffer.dropoffAddress} (+${(handoffDistKm2 * 1000.0).roundToInt()}m após desembarque)"
                )

                // Score da estratégia: lucro por hora com bônus pelos km vazios eliminados
                val v = (1.08 * netReaisPerHour) + (4.0 * deadheadSavingsKm)

                // internalValueScore is a constant tag for the strategy; it is not the v score
                // used for ranking.
                val evaluation = HybridChainEvaluation(
                    isApproved = true,
                    strategy = HybridChainStrategy.CO_CARRY_TRUNK_PASSENGER_FIRST,
                    strategyLabel = HybridChainStrategy.CO_CARRY_TRUNK_PASSENGER_FIRST.badgeLabel,
                    parcelOffer = parcelOffer,
                    passengerOffer = passengerOffer,
                    totalTourKm = round1(totalFullRouteKm),
                    routeFromFirstPickupKm = round1(combinedComboDistKm),
                    deadheadSavedKm = round1(deadheadSavingsKm),
                    passengerPrePickupDelayMin = round1(preBoardDelayMin),
                    passengerDetourMinutes = 0.0,
                    parcelTotalWindowMinutes = round1(totalChainTimeAfterGrabMin),
                    cancellationRiskPercent = estimatedCancelRisk,
                    passengerRatingSafetyScore = ratingSafety,
                    executionSteps = customizedSteps,
                    marketJustification = "Pacote seco isolado no ${vehicleProfile.shortLabel.lowercase()} antes do embarque (+${String.format(Locale.US, "%.1f", preBoardDelayMin)}m); passageiro viaja direto sem paradas e elimina ${round1(deadheadSavingsKm)} km de deslocamento.",
                    scoreMultiplier = 1.15f
                )
                if (bestChain == null || v.compareTo(maxScore) > 0) {
                    maxScore = v
                    bestChain = evaluation
                }
            }
        }

        // ---------------------------------------------------------
        // CADEIA 2: ENTREGAR PACOTE SOZINHO E DEPOIS BUSCAR O PASSAGEIRO (DROP OFF FIRST)
        // ---------------------------------------------------------
        val handoffDistKm2b = haversineKm(pParcelDropoffLat, pParcelDropoffLng, pPassPickupLat, pPassPickupLng) * URBAN_CIRCUITY_FACTOR
        // The passenger waits through the parcel pickup, the full parcel ride and the handoff,
        // plus the grab wait and one extra minute.
        val completeWaitAtPassReachMin2 = travelMinutes(driverToParcelKm + parcelRideDistKm + handoffDistKm2b) + parcelGrabWaitMin + 1.0
        val preBoardDelayMin2 = maxOf(0.0, completeWaitAtPassReachMin2 - directTimeToPassMin)

        // The parcel is on board only from its pickup to its dropoff, because it is delivered
        // before the passenger boards.
        val parcelOnBoardTimeMin = travelMinutes(parcelRideDistKm) + parcelGrabWaitMin
        val totalFullRouteKm2 = driverToParcelKm + (parcelRideDistKm + handoffDistKm2b + passRideDistKm)
        // The ride distances cancel out, so this reduces to max(0, 1.4 − handoff). A 0.8 km
        // handoff gives 0.6 km.
        val deadheadSavingsKm2 = maxOf(0.0, parcelRideDistKm + passRideDistKm + 1.4 - (parcelRideDistKm + handoffDistKm2b + passRideDistKm))

        val maxPreBoardDelayLimit = if (policy == CategoryMergingPolicy.ALL_CROSS_CATEGORY) 9.5 else MAX_PRE_BOARD_DELAY_DROP_FIRST_MIN
        // The handoff must be at most 1.25 km and the delay within the limit; the parcel window is
        // not checked for this chain.
        if (handoffDistKm2b <= 1.25 && preBoardDelayMin2 <= maxPreBoardDelayLimit) {
            val totalChainValueReais = parcelOffer.value + passengerOffer.value
            val totalChainTimeMin = travelMinutes(totalFullRouteKm2) + parcelGrabWaitMin + 1.0
            val netProfitReais = maxOf(0.0, totalChainValueReais - (totalFullRouteKm2 * costPerKm))
            val netReaisPerHour = (netProfitReais / maxOf(1.0, totalChainTimeMin)) * 60.0

            val ratioDelay2 = preBoardDelayMin2 / maxPreBoardDelayLimit
            // Risk is scaled by 26 and clamped to 4–30.
            val estimatedCancelRisk2 = (ratioDelay2 * 26.0).roundToInt().coerceIn(4, 30)
            // Each delay minute costs 2.2 points, clamped to 85–100.
            val ratingSafety2 = (100 - (preBoardDelayMin2 * 2.2).roundToInt()).coerceIn(85, 100)

            val customizedSteps2 = listOf(
                "1. 📦 Coletar pacote em ${parcelOffer.restaurantName} (${parcelOffer.appName}) • Balcão rápido ~${parcelGrabWaitMin.roundToInt()}m",
                "2. 📬 Entregar pacote em ${parcelOffer.dropoffAddress} antes do embarque (baú/mão livre)",
                "3. 🏍️ Buscar passageiro (${passengerOffer.appName}) a apenas +${(handoffDistKm2b * 1000.0).roundToInt()}m da entrega",
                "4. 🏁 Completar corrida até ${passengerOffer.dropoffAddress} com veículo 100% livre"
            )

            // The score is plain net reais per hour, with no deadhead bonus.
            val v = netReaisPerHour
            val evaluation2 = HybridChainEvaluation(
                isApproved = true,
                strategy = HybridChainStrategy.PARCEL_DROP_THEN_PASSENGER,
                strategyLabel = HybridChainStrategy.PARCEL_DROP_THEN_PASSENGER.badgeLabel,
                parcelOffer = parcelOffer,
                passengerOffer = passengerOffer,
                totalTourKm = round1(totalFullRouteKm2),
                routeFromFirstPickupKm = round1(parcelRideDistKm + handoffDistKm2b + passRideDistKm),
                deadheadSavedKm = round1(deadheadSavingsKm2),
                passengerPrePickupDelayMin = round1(preBoardDelayMin2),
                passengerDetourMinutes = 0.0,
                parcelTotalWindowMinutes = round1(parcelOnBoardTimeMin),
                cancellationRiskPercent = estimatedCancelRisk2,
                passengerRatingSafetyScore = ratingSafety2,
                executionSteps = customizedSteps2,
                marketJustification = "Entrega expressa finalizada a ${(handoffDistKm2b * 1000.0).roundToInt()}m do embarque do passageiro: zero carga durante a viagem e proteção total da nota.",
                scoreMultiplier = 1.12f
            )
            if (bestChain == null || v.compareTo(maxScore) > 0) {
                maxScore = v
                bestChain = evaluation2
            }
        }

        // ---------------------------------------------------------
        // CADEIA 3: BUSCAR PASSAGEIRO SOZINHO E DEPOIS COLETAR E ENTREGAR O PACOTE (PASSENGER FIRST)
        // ---------------------------------------------------------
        val handoffDistKm3 = haversineKm(pPassDropoffLat, pPassDropoffLng, pParcelPickupLat, pParcelPickupLng) * URBAN_CIRCUITY_FACTOR
        // Minutes until the driver can reach the parcel pickup, which must stay within 18. The
        // grab wait is not counted here.
        val workingTimeMin = travelMinutes(driverToPassKm + passRideDistKm + handoffDistKm3)
        val distTotalKm3 = passRideDistKm + handoffDistKm3 + parcelRideDistKm
        // As in chain 2, this reduces to max(0, 1.4 − handoffDistKm3).
        val deadheadSavings3 = maxOf(0.0, parcelRideDistKm + passRideDistKm + 1.4 - distTotalKm3)
        // The parcel window is counted from the start of the passenger ride through to the parcel
        // dropoff, plus the grab wait.
        val totalCompletionTimeMin3 = travelMinutes(passRideDistKm + handoffDistKm3 + parcelRideDistKm) + parcelGrabWaitMin

        if (handoffDistKm3 <= 1.35 && workingTimeMin <= 18.0 && totalCompletionTimeMin3 <= MAX_PARCEL_WINDOW_MINUTES) {
            val totalChainValueReais = parcelOffer.value + passengerOffer.value
            // Unlike the other two chains, no extra fixed minute is added here.
            val totalChainTimeMin = travelMinutes(driverToPassKm + distTotalKm3) + parcelGrabWaitMin
            val netProfitReais = maxOf(0.0, totalChainValueReais - ((driverToPassKm + distTotalKm3) * costPerKm))
            val netReaisPerHour = (netProfitReais / maxOf(1.0, totalChainTimeMin)) * 60.0

            val customizedSteps3 = listOf(
                "1. 🏍️ Embarcar passageiro (${passengerOffer.appName}) imediatamente (0m atraso)",
                "2. 🏁 Desembarcar passageiro em ${passengerOffer.dropoffAddress} (nota 5⭐)",
                "3. 📦 Emendar coleta de pacote a +${(handoffDistKm3 * 1000.0).roundToInt()}m em ${parcelOffer.restaurantName} (${parcelOffer.appName})",
                "4. 📬 Entregar pacote em ${parcelOffer.dropoffAddress} sem retorno vazio"
            )

            // Cancel risk and safety are fixed values, because the passenger boards without any
            // added delay.
            val evaluation3 = HybridChainEvaluation(
                isApproved = true,
                strategy = HybridChainStrategy.PASSENGER_FIRST_THEN_PARCEL,
                strategyLabel = HybridChainStrategy.PASSENGER_FIRST_THEN_PARCEL.badgeLabel,
                parcelOffer = parcelOffer,
                passengerOffer = passengerOffer,
                totalTourKm = round1(driverToPassKm + distTotalKm3),
                routeFromFirstPickupKm = round1(distTotalKm3),
                deadheadSavedKm = round1(deadheadSavings3),
                passengerPrePickupDelayMin = 0.0,
                passengerDetourMinutes = 0.0,
                parcelTotalWindowMinutes = round1(totalCompletionTimeMin3),
                cancellationRiskPercent = 2,
                passengerRatingSafetyScore = 100,
                executionSteps = customizedSteps3,
                marketJustification = "Passageiro viaja primeiro com atraso zero; ao desembarcar, o pacote a ${(handoffDistKm3 * 1000.0).roundToInt()}m elimina km vazio.",
                scoreMultiplier = 1.1f
            )
            if (bestChain == null || netReaisPerHour.compareTo(maxScore) > 0) {
                maxScore = netReaisPerHour
                bestChain = evaluation3
            }
        }

        // This reason text is fixed and does not say which gate failed for each chain.
        return bestChain ?: buildRejected(parcelOffer, passengerOffer, "Coletas/entregas distantes demais para encadeamento seguro: risco de cancelamento do passageiro (> 4.8 min) ou perda de SLA.")
    }

    /**
     * The fixed values 99, 90 and 20 mark a rejection. Distances are the sum of the two reported
     * distances, with no estimate applied.
     */
    private fun buildRejected(parcelOffer: ScreenPoolOffer, passengerOffer: ScreenPoolOffer, reason: String): HybridChainEvaluation {
        return HybridChainEvaluation(
            isApproved = false,
            strategy = HybridChainStrategy.REJECTED_UNSAFE,
            strategyLabel = HybridChainStrategy.REJECTED_UNSAFE.badgeLabel,
            parcelOffer = parcelOffer,
            passengerOffer = passengerOffer,
            totalTourKm = parcelOffer.distanceKm + passengerOffer.distanceKm,
            routeFromFirstPickupKm = parcelOffer.distanceKm + passengerOffer.distanceKm,
            deadheadSavedKm = 0.0,
            passengerPrePickupDelayMin = 99.0,
            passengerDetourMinutes = 0.0,
            parcelTotalWindowMinutes = 99.0,
            cancellationRiskPercent = 90,
            passengerRatingSafetyScore = 20,
            executionSteps = emptyList(),
            marketJustification = reason,
            scoreMultiplier = 0f
        )
    }

    /**
     * Converts km to minutes at the average urban speed. Example: 14 km / 28 × 60 = 30 minutes.
     */
    private fun travelMinutes(distanceKm: Double): Double {
        return distanceKm / AVERAGE_URBAN_SPEED_KMH * 60.0
    }

    private fun round1(value: Double): Double {
        // Rounds to one decimal with ties rounding up, so 3.07 becomes 3.1 and 0.25 becomes 0.3.
        return (value * 10.0).roundToInt() / 10.0
    }

    // Distância de grande círculo em km (fórmula de Haversine)
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0 // Raio da Terra em km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0)
        // The atan2 form keeps the result accurate for very short and for near-antipodal
        // distances.
        val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
        return R * c
    }
}
