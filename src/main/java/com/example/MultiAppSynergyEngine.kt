/*
 * Decides whether two delivery offers from different apps are worth taking together, using only
 * each offer's restaurant text, distance and value. evaluateSynergy first asks checkSharedOrigin
 * whether both pickups match. It then estimates combined distance, deviation, payout per km and
 * extra minutes from fixed constants, passes these to calculateScore, and packs everything with
 * Portuguese headline and explanation texts into a SynergyEvaluationResult. The object holds no
 * mutable state, so calls are independent. calculateHaversineKm is a standalone helper that takes
 * raw coordinates.
 */
package com.example

import java.util.Locale

object MultiAppSynergyEngine {

    // Polos de coleta conhecidos e agrupados no mesmo perímetro logístico de Grande SP
    // Essas tags simulam heurísticas geográficas de shopping centers, avenidas estratégicas e bairros.
    private val KNOWN_HUBS = listOf(
        "Shopping Paulista", "Shopping Eldorado", "Shopping Ibirapuera", "Shopping Morumbi",
        "Shopping Villa Lobos", "Shopping Anália Franco", "Shopping Center Norte",
        "Av. Paulista", "Rua Oscar Freire", "Vila Madalena", "Itaim Bibi", "Pinheiros",
        "Moema", "Brooklin"
    )

    data class SynergyEvaluationResult(
        val isSynergyApproved: Boolean,
        val primaryApp: String,
        val secondaryApp: String,
        val combinedPayoutBrl: Double,
        val totalDistanceKm: Double,
        val combinedGainPerKm: Double,
        val sharedOriginBonus: Boolean,
        val destinationDeviationMeters: Int,
        val estimatedExtraMinutes: Int,
        val synergyScore: Int,     // 10 a 99
        val headline: String,
        val explanation: String
    )

    /**
     * MOTOR PRINCIPAL DE MESCLAGEM INTELIGENTE (SYNERGY ENGINE)
     * Analisa duas ofertas de apps diferentes e avalia
     * se pegá-las em simultâneo compensa em ganho por km.
     */
    fun evaluateSynergy(offerA: RadarOffer, offerB: RadarOffer): SynergyEvaluationResult {
        // 1. Validação de Polos de Coleta (Shared Origin)
        // Identifica se o endereço de origem ou o bairro/loja corresponde a um hub já conhecido ou texto igual
        val sharedOrigin = checkSharedOrigin(offerA.restaurant, offerB.restaurant)
        
        // 2. Quilometragem Combinada
        val distA = offerA.distanceKm
        val distB = offerB.distanceKm
        
        val longestLegKm = maxOf(distA, distB)
        val shortestLegKm = minOf(distA, distB)
        
        // Heurística de Rota Otimizada: Deslocamento curto adicional para o segundo destino
        // Se houver polo compartilhado, o desvio é menor. Se for aleatório, há um desvio maior.
        val innerDeviationKm = if (sharedOrigin) 0.0 else 0.4
        // Only two deviation outcomes exist: 0.0 + 0.7 km = 700 m with a shared origin, else 0.4 +
        // 1.1 km = 1500 m. Since 1500 exceeds the 1200 m limit below, approval in practice
        // requires a shared origin.
        val destinationDeviationKm = if (sharedOrigin) 0.7 else 1.1
        
        // The longer leg counts in full and the shorter at 35%; legs of 3 km and 2 km with a
        // shared origin give 3 + 0.7 + 0.0 = 3.7 km.
        val totalDistanceKm = longestLegKm + (0.35 * shortestLegKm) + innerDeviationKm
        val totalDevMeters = ((destinationDeviationKm + innerDeviationKm) * 1000).toInt()
        
        // 3. Ganho Combinado e Lucro por KM
        val combinedPayout = offerA.value + offerB.value
        // Guards division by zero: two 0 km legs with a shared origin total 0, and the payout
        // itself then stands as the per-km figure. Payouts 20 and 18 over 3.7 km give 38 / 3.7 ≈
        // 10.27 per km. Extra minutes come out as 700 / 250 = 2 or 1500 / 250 = 6, both inside the
        // 2..6 clamp.
        val combinedGainPerKm = if (totalDistanceKm > 0) combinedPayout / totalDistanceKm else combinedPayout
        
        // 4. Tempo Adicional de Entrega (min)
        // Base determinística: 1 minuto a cada 250 m de desvio, entre 2 e 6 minutos
        val extraMins = (totalDevMeters / 250).coerceIn(2, 6)
        
        // 5. Decisão de Aprovação Automática de Mesclagem
        val isSynergyApproved = (sharedOrigin || totalDevMeters <= 1200) &&
                                (combinedGainPerKm >= 6.5 || combinedPayout >= 35.0)
        
        // Trace: shared origin, 700 m and 10.27 per km give 50 + 25 + 15 + 15 = 105, clamped to
        // 99. Without a shared origin the maximum is 50 + 15 + 10 = 75, because 1500 m earns no
        // deviation points.
        val synergyScore = calculateScore(sharedOrigin, totalDevMeters, combinedGainPerKm, combinedPayout)
        
        val headlineText = if (isSynergyApproved) {
            "🔥 SUPER MESCLAGEM DETECTADA (${offerA.appName} + ${offerB.appName})"
        } else if (sharedOrigin || totalDevMeters <= 1200) {
            "⚠️ Mesclagem Incompatível (Valor Baixo)"
        } else {
            "⚠️ Mesclagem Incompatível (Desvio Alto)"
        }
        
        val explainText = if (isSynergyApproved) {
            val sharedOriginText = if (sharedOrigin) "Coleta única no mesmo polo. " else ""
            // The Brazilian locale makes the decimal separator a comma, e.g. "R$ 10,27", and
            // String.format rounds rather than truncates.
            val brlFmt = String.format(Locale("pt", "BR"), "R$ %.2f", combinedGainPerKm)
            val totalBrlFmt = String.format(Locale("pt", "BR"), "R$ %.2f", combinedPayout)
            "$sharedOriginText${totalBrlFmt} total ($brlFmt/km) com acréscimo de apenas +$extraMins min de entrega."
        } else if (sharedOrigin || totalDevMeters <= 1200) {
            "Desvio mínimo, mas o valor combinado não compensa o ganho por km."
        } else {
            "Rotas em direções opostas gerariam atraso e risco de cancelamento."
        }

        // Stored distance and gain are truncated via toInt, not rounded: 3.79 km becomes 3.7 and
        // 10.279 becomes 10.27, so they can differ slightly from the rounded figures in the
        // explanation.
        return SynergyEvaluationResult(
            isSynergyApproved = isSynergyApproved,
            primaryApp = offerA.appName,
            secondaryApp = offerB.appName,
            combinedPayoutBrl = combinedPayout,
            // Truncado para 1 e 2 casas decimais
            totalDistanceKm = (totalDistanceKm * 10.0).toInt() / 10.0,
            combinedGainPerKm = (combinedGainPerKm * 100.0).toInt() / 100.0,
            sharedOriginBonus = sharedOrigin,
            destinationDeviationMeters = totalDevMeters,
            estimatedExtraMinutes = extraMins,
            synergyScore = synergyScore,
            headline = headlineText,
            explanation = explainText
        )
    }

    /**
     * True when the names match ignoring case, or when one hub name appears as a substring of
     * both, so "Loja X - Shopping Eldorado" and "Café Shopping Eldorado" count as one pickup.
     */
    private fun checkSharedOrigin(restaurantA: String, restaurantB: String): Boolean {
        if (restaurantA.equals(restaurantB, ignoreCase = true)) return true
        
        // Verifica se ambos mapeiam o mesmo Hub na mesma zona
        for (hub in KNOWN_HUBS) {
            val containsA = restaurantA.contains(hub, ignoreCase = true)
            val containsB = restaurantB.contains(hub, ignoreCase = true)
            if (containsA && containsB) return true
        }
        return false
    }

    /**
     * Starts at 50 and only adds bonuses, so the clamp to 10..99 takes effect only at the top. The
     * 1200 m and 6.5 per km thresholds mirror the approval rule, but the score is computed whether
     * or not the pair is approved.
     */
    private fun calculateScore(sharedOrigin: Boolean, devMeters: Int, gainPerKm: Double, payout: Double): Int {
        var rawScore = 50
        if (sharedOrigin) rawScore += 25
        if (devMeters <= 800) rawScore += 15 else if (devMeters <= 1200) rawScore += 5
        if (gainPerKm >= 8.0) rawScore += 15 else if (gainPerKm >= 6.5) rawScore += 10
        if (payout >= 40.0) rawScore += 10
        return rawScore.coerceIn(10, 99)
    }
    /**
     * Calcula a distância entre dois pontos geográficos na superfície da Terra (em Quilômetros)
     * utilizando a Fórmula de Haversine.
     */
    fun calculateHaversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        
        // a is the squared half-chord between the points on a unit sphere and lies between 0 and
        // 1.
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle in radians, and
        // multiplying by the 6371 km radius yields the great-circle distance.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return earthRadiusKm * c
    }
}
