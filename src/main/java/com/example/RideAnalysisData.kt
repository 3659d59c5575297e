/*
 * Holds one analyzed ride offer as a Gson-serializable record, with its money figures and an
 * accept, reject or batch decision. There are two ways to build one. processFinancials derives
 * everything from raw payout and distance. fromJarvisRide copies figures computed elsewhere and
 * recomputes only fuel cost and net profit. The member functions read the stored fields back, and
 * both builders use fixed per-km costs of 0.35 for fuel and 0.15 for wear.
 */
package com.example

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Modelo de dados principal de uma corrida analisada por Jarvis.
 * Anotado para serialização JSON com Gson.
 */
data class RideAnalysisData(
    @SerializedName("platform")
    val platform: String = "Desconhecido",

    @SerializedName("payout_brl")
    val payoutBrl: Double = 0.0,

    @SerializedName("total_distance_km")
    val totalDistanceKm: Double = 0.0,

    @SerializedName("rate_per_km")
    val ratePerKm: Double = 0.0,

    @SerializedName("estimated_time_minutes")
    val estimatedTimeMinutes: Int = 0,

    @SerializedName("estimated_hourly_rate_brl")
    val estimatedHourlyRateBrl: Double = 0.0,

    @SerializedName("pickup_distance_km")
    val pickupDistanceKm: Double = 0.0,

    @SerializedName("delivery_distance_km")
    val deliveryDistanceKm: Double = 0.0,

    @SerializedName("decision_action")
    val decisionAction: String = "REJECT", // ACCEPT, REJECT, BATCH

    @SerializedName("decision_score")
    val decisionScore: Int = 0,

    @SerializedName("decision_reason")
    val decisionReason: String = "",

    @SerializedName("voice_alert")
    val voiceAlert: String = "",

    @SerializedName("is_batch_route")
    val isBatchRoute: Boolean = false,

    @SerializedName("fuel_cost_estimate_brl")
    val fuelCostEstimateBrl: Double = 0.0,

    @SerializedName("net_profit_brl")
    val netProfitBrl: Double = 0.0,

    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Calcula o lucro líquido subtraindo combustível (padrão R$ 0,35/km) e desgaste (padrão R$ 0,15/km)
     * do ganho bruto da corrida.
     */
    fun calculateNetProfit(fuelCostPerKm: Double = 0.35, wearPerKm: Double = 0.15): Double {
        // Costs use the stored totalDistanceKm without the builders' 0.1 km floor; 24.0 over 8 km
        // gives costs 8 × 0.50 = 4.0 and a profit of 20.0.
        val costs = (totalDistanceKm * (fuelCostPerKm + wearPerKm))
        val profit = payoutBrl - costs
        // Math.round returns a Long, so dividing by 100.0 yields a Double rounded to two decimals,
        // the rounding pattern used throughout this file.
        return Math.round(profit * 100.0) / 100.0
    }

    /**
     * Calcula o ganho líquido por quilômetro percorrido (Net Rate per KM)
     */
    fun calculateNetRatePerKm(fuelCostPerKm: Double = 0.35): Double {
        // Zero or negative distance returns 0.0 instead of dividing by zero.
        if (totalDistanceKm <= 0.0) return 0.0
        val grossRate = payoutBrl / totalDistanceKm
        // Only fuel is subtracted, not wear, so 24.0 over 8 km gives 3.00 − 0.35 = 2.65.
        return Math.round((grossRate - fuelCostPerKm) * 100.0) / 100.0
    }

    /**
     * Regra de viabilidade financeira obrigatória.
     * Corridas de moto abaixo de R$ 1,80/km ou R$ 30,00/h são automaticamente avaliadas como ruins.
     */
    fun isFinanciallyViable(minRatePerKm: Double = 1.8, minHourlyRate: Double = 30.0): Boolean {
        // Reads the stored rate and hourly figures instead of recomputing them, with the same
        // thresholds as the ACCEPT branch of processFinancials; a BATCH record can still fail this
        // check.
        return ratePerKm >= minRatePerKm && estimatedHourlyRateBrl >= minHourlyRate
    }

    companion object {
        /**
         * Processa métricas financeiras e gera a decisão de aceitar, rejeitar ou batch.
         */
        fun processFinancials(
            platform: String,
            payout: Double,
            distanceKm: Double,
            pickupDistanceKm: Double = 0.0,
            isBatch: Boolean = false
        ): RideAnalysisData {
            // The 0.1 km floor keeps rate and time finite for zero or negative distance, while the
            // stored totalDistanceKm and the voice alert keep the raw value.
            val safeDistance = distanceKm.coerceAtLeast(0.1)
            val rate = Math.round((payout / safeDistance) * 100.0) / 100.0
            
            // Tempo estimado pela velocidade média de moto urbana (25 km/h)
            val estMinutes = Math.round((safeDistance / 25.0) * 60.0 + 8.0).toInt().coerceAtLeast(8) // 8 min overhead
            // Time is distance at 25 km/h plus 8 minutes, so 8 km takes round(19.2 + 8) = 27
            // minutes, and 24.0 then earns 24 / 27 × 60 = 53.33 per hour. The fixed overhead hurts
            // short rides: 2 km paying 3.60 meets 1.8/km but needs 13 minutes, about 16.6 per
            // hour.
            val estHourly = Math.round((payout / estMinutes) * 60.0 * 100.0) / 100.0

            val fuelEst = Math.round(0.35 * safeDistance * 100.0) / 100.0
            // With 24.0 over 8 km this gives 24 − 2.8 − 1.2 = 20.0.
            val netProfit = Math.round((payout - fuelEst - (0.15 * safeDistance)) * 100.0) / 100.0

            // isBatch wins before any threshold, ACCEPT needs both thresholds, and everything else
            // is REJECT, scored as 15 × rate truncated into 5..35, so 1.50/km scores 22 and a zero
            // rate scores 5.
            val (action, score, reason) = when {
                isBatch -> Triple("BATCH", 88, "Rota dupla compatível com ganho maximizado.")
                // ACCEPT adds one point per 0.1 above 1.8/km to a base of 80, capped at 99; a rate
                // of 3.00 scores 92. Locale.US makes the reason use a decimal point.
                rate >= 1.8 && estHourly >= 30.0 -> Triple(
                    "ACCEPT", 
                    (80 + ((rate - 1.8) * 10.0).toInt()).coerceIn(80, 99), 
                    "Excelente taxa de R$ %.2f/km e R$ %.2f/h.".format(Locale.US, rate, estHourly)
                )
                else -> Triple(
                    "REJECT",
                    (15.0 * rate).toInt().coerceIn(5, 35),
                    "Margem abaixo do limite operacional sustentável."
                )
            }

            // 8 km with a 3 km pickup leaves 5 km; a pickup longer than the total gives 0.
            val realDelivery = (distanceKm - pickupDistanceKm).coerceAtLeast(0.0)

            return RideAnalysisData(
                platform = platform,
                payoutBrl = payout,
                totalDistanceKm = distanceKm,
                ratePerKm = rate,
                estimatedTimeMinutes = estMinutes,
                estimatedHourlyRateBrl = estHourly,
                pickupDistanceKm = pickupDistanceKm,
                deliveryDistanceKm = realDelivery,
                decisionAction = action,
                decisionScore = score,
                decisionReason = reason,
                voiceAlert = String.format(Locale.US, "R$ %.2f por %.1f km. %s", payout, distanceKm, action),
                isBatchRoute = isBatch,
                fuelCostEstimateBrl = fuelEst,
                netProfitBrl = netProfit
            )
        }

        /**
         * Gera um objeto RideAnalysisData completo a partir do JarvisRideData.
         */
        fun fromJarvisRide(ride: JarvisNeuralCockpitEngine.JarvisRideData): RideAnalysisData {
            // Fuel and net profit use the same 0.1 km floor and costs as processFinancials; rate,
            // time, hourly rate and decision are copied unchanged.
            val dist = ride.financials.totalDistanceKm.coerceAtLeast(0.1)
            val fuelEst = Math.round(0.35 * dist * 100.0) / 100.0
            val netProfit = Math.round((ride.financials.payoutBrl - fuelEst - (0.15 * dist)) * 100.0) / 100.0

            // Pickup and delivery are always zero here, and isBatchRoute is true only when the
            // action is exactly BATCH.
            return RideAnalysisData(
                platform = ride.platform,
                payoutBrl = ride.financials.payoutBrl,
                totalDistanceKm = ride.financials.totalDistanceKm,
                ratePerKm = ride.financials.ratePerKm,
                estimatedTimeMinutes = ride.financials.estimatedTimeMinutes,
                estimatedHourlyRateBrl = ride.financials.estimatedHourlyRateBrl,
                pickupDistanceKm = 0.0,
                deliveryDistanceKm = 0.0,
                decisionAction = ride.decision.action,
                decisionScore = ride.decision.score,
                decisionReason = ride.decision.reason,
                voiceAlert = ride.voiceAlert.text,
                isBatchRoute = ride.decision.action == "BATCH",
                fuelCostEstimateBrl = fuelEst,
                netProfitBrl = netProfit
            )
        }
    }
}
