/*
 * Models one offer detected by the radar, along with figures derived from it. neuralDecision and
 * category are computed at construction from the earlier parameters unless they are passed in.
 * Because copy() passes current property values, changing value, distanceKm or appName through
 * copy keeps the old decision and category. The getters recompute profit figures on every read.
 */
package com.example

import androidx.compose.ui.graphics.Color
import com.example.radar.ui.theme.NeonEmerald as NeonGreen

/**
 * Representação de um pedido/entrega detectado pelo radar.
 */
data class RadarOffer(
    val id: String,
    val appName: String,
    val appColor: Color = NeonGreen,
    val restaurant: String,
    val value: Double,
    val distanceKm: Double,
    val timeMinutes: Int = 15,
    val pickupAddress: String = "Ponto de Coleta",
    val destinationAddress: String = "Ponto de Entrega",
    val isMultiStack: Boolean = false,
    val neuralDecision: NeuralDecision = RadarDecisionEngine.evaluate(value, distanceKm, appName),
    val subOrders: List<SubDeliveryOrder> = emptyList(),
    val synergySavingsKm: Double = 0.0,
    val synergyBonusPercent: Int = 0,
    val waypointRoute: List<String> = emptyList(),
    val itemsCount: Int = 1,
    val quantumTelemetry: HyperQuantumTelemetry? = null,
    val highDemandZoneTag: String? = null,
    val surgeBonusPercent: Int = 0,
    val pickupLat: Double = -23.561684,
    val pickupLng: Double = -46.655981,
    val category: RideDeliveryCategory = OfferCategoryClassifier.classify(
        appName = appName,
        restaurantOrTitle = restaurant,
        pickupAddress = pickupAddress
    )
) {
    /**
     * A distance of zero or less returns the whole value instead of dividing; for example, 30.0
     * over 6 km gives 5.0.
     */
    val gainPerKm: Double
        get() = if (distanceKm > 0) value / distanceKm else value

    /** Aliases e métricas derivadas. */
    val estimatedTimeMin: Int get() = timeMinutes
    /**
     * Cost grows at 0.17 per km, so 10 km gives 1.7 and a value of 8.0 yields a netProfit of 6.3;
     * a negative result is clamped to 0.0.
     */
    val fuelCost: Double get() = distanceKm * 0.17 // custo estimado por km
    val netProfit: Double get() = (value - fuelCost).coerceAtLeast(0.0)

    /**
     * Calcula a distância em KM da posição atual de GPS do piloto até o local de coleta (Haversine).
     */
    fun distanceFromPilotKm(pilotLat: Double = -23.561684, pilotLng: Double = -46.655981): Double {
        // Haversine on a sphere: with the default pilot and pickup positions equal, both deltas
        // are zero and the result is 0.0.
        val R = 6371.0 // Raio da Terra em KM
        val dLat = Math.toRadians(pickupLat - pilotLat)
        val dLon = Math.toRadians(pickupLng - pilotLng)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(pilotLat)) * Math.cos(Math.toRadians(pickupLat)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // Math.round returns a Long, and dividing by 100.0 keeps two decimals, so 3.14159 becomes
        // 3.14.
        return Math.round((R * c) * 100.0) / 100.0 // Arredondamento a 2 casas decimais
    }
}
