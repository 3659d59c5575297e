/*
 * Turns a rider's speed and a restaurant density profile into a geofence radius, a
 * merge-probability score and an explanation text, published together as one immutable state
 * through a StateFlow. recalculate is the only writer, and it reads the previous state for any
 * density or hub name left out, so successive calls build on each other.
 * isOfferWithinDynamicPerimeter checks offers against whichever radius was published last.
 */
package com.example

import android.util.Log
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DynamicGeofencingEngine {
    private const val TAG = "DynamicGeofencing"

    /**
     * The defaults are what observers see before the first recalculate call; each recalculation
     * replaces the whole object.
     */
    data class DynamicGeofenceState(
        val currentSpeedKmh: Double = 0.0,
        val densityProfile: RestaurantDensityProfile = RestaurantDensityProfile.HYPER_DENSE_MALL,
        val computedRadiusMeters: Int = 500,
        val mergeProbabilityPercent: Int = 92,
        val isNearKnownHub: Boolean = true,
        val hubName: String = "Shopping Paulista / Cerqueira César",
        val tacticalExplanation: String = "Moto parada em polo de alta densidade: raio reduzido para 500m para focar em pedidos do mesmo shopping."
    )

    enum class RestaurantDensityProfile(
        val label: String,
        val spotsPerKm2: Int,
        val baseRadiusMeters: Int,
        val mergeLikelihood: String
    ) {
        HYPER_DENSE_MALL("Polo Gastronômico / Shopping", 45, 500, "92% (Excelente)"),
        HIGH_DENSITY_URBAN("Centro Urbano / Corredor", 28, 1100, "78% (Alta)"),
        MODERATE_SUBURB("Bairro Misto / Residencial", 12, 1800, "45% (Média)"),
        SPARSE_HIGHWAY("Via Expressa / Rodovia", 4, 2800, "20% (Baixa)")
    }

    private val _geofenceState = MutableStateFlow(DynamicGeofenceState())
    val geofenceState: StateFlow<DynamicGeofenceState> = _geofenceState.asStateFlow()

    /**
     * The defaulted parameters read the current state, so passing only a speed keeps the last
     * density and hub name.
     */
    fun recalculate(speedKmh: Double, density: RestaurantDensityProfile = _geofenceState.value.densityProfile, hubName: String = _geofenceState.value.hubName) {
        // Any hub name containing Shopping, in any case, counts as near a hub, so even a sparse
        // profile gets the hub treatment with such a name.
        val isNearHub = density == RestaurantDensityProfile.HYPER_DENSE_MALL || hubName.contains("Shopping", ignoreCase = true)
        
        // Parametria Dinâmica:
        // 1. Velocidade (Km/h): Se moto está muito parada (baixa velocidade), juntar pedidos é muito provável, então raio compacto focado perimetral. Se estiver em alta velocidade, raio de detecção antecipada maior.
        val speedFactor = when {
            speedKmh <= 6.0 -> 0.70   // Quase parada em polo: -30% de raio para focar em clusters de restaurantes
            speedKmh <= 25.0 -> 1.00  // Velocidade ideal de polo: raio base 100%
            speedKmh <= 45.0 -> 1.45  // Corredor de tráfego veloz: expande raio em +45% para antecipar aceite
            else -> 1.90              // Corredor/Avenida expressa: expande raio para máxima antecipação
        }

        // 2. Densidade Territorial:
        val densityBaseRadius = density.baseRadiusMeters

        // Cálculo do Raio da Geofence:
        var finalRadius = (densityBaseRadius * speedFactor).roundToInt()
        
        // Limites do raio: fixo em polo com moto parada, senão entre 400m e 3500m
        finalRadius = if (isNearHub && speedKmh <= 6.0) {
            // A parked rider at a hub ignores the density base, so the mall's 500 × 0.70 = 350
            // never reaches the clamp.
            450
        } else {
            // For example, HIGH_DENSITY_URBAN at 30 km/h gives 1100 × 1.45 = 1595 m, which is
            // kept, while SPARSE_HIGHWAY at 60 km/h gives 5320 m, which is clamped to 3500.
            finalRadius.coerceIn(400, 3500)
        }

        val mergeProb = calculateMergeProbability(speedKmh, density, isNearHub)

        // Branch order matters: the parked-at-hub text wins first, above 40 km/h the speed text
        // applies, and speeds above 6 up to 40 fall to the text that reports the merge score.
        val explanation = when {
            isNearHub && speedKmh <= 6.0 -> "Moto parada em polo denso: raio calibrado para 450m focado exclusivamente em pedidos duplos do mesmo shopping."
            speedKmh > 40.0 -> "Alta velocidade detectada (${speedKmh.toInt()} km/h): raio expandido para ${finalRadius}m para antecipar coletas antes da saída da via."
            else -> "Velocidade urbana (${speedKmh.toInt()} km/h) em ${density.label}: raio otimizado para ${finalRadius}m com $mergeProb% de probabilidade de mesclagem."
        }

        // The speed is stored rounded to one decimal, so 23.46 becomes 23.5, while the log line
        // below prints the raw value.
        _geofenceState.value = DynamicGeofenceState(
            currentSpeedKmh = (speedKmh * 10).roundToInt() / 10.0,
            densityProfile = density,
            computedRadiusMeters = finalRadius,
            mergeProbabilityPercent = mergeProb,
            isNearKnownHub = isNearHub,
            hubName = hubName,
            tacticalExplanation = explanation
        )

        Log.d(TAG, "Dynamic Geofence Recalculada: Raio=${finalRadius}m | Vel=${speedKmh}km/h | Densidade=${density.name} | Prob=${mergeProb}%")
    }

    /**
     * The score starts from a per-profile base, adds 12 near a hub, adds 8 at or below 10 km/h or
     * subtracts 15 above 50 km/h, then clamps to 10–98. A parked mall rider gives 80 + 12 + 8 =
     * 100, reported as 98.
     */
    private fun calculateMergeProbability(speedKmh: Double, density: RestaurantDensityProfile, isNearHub: Boolean): Int {
        var score = when (density) {
            RestaurantDensityProfile.HYPER_DENSE_MALL -> 80
            RestaurantDensityProfile.HIGH_DENSITY_URBAN -> 68
            RestaurantDensityProfile.MODERATE_SUBURB -> 40
            RestaurantDensityProfile.SPARSE_HIGHWAY -> 15
        }

        // Bônus tático se estiver em hub comercial conhecido
        if (isNearHub) score += 12

        // Bônus se moto estiver parada ou em baixa velocidade; penalidade em alta velocidade
        if (speedKmh <= 10.0) {
            score += 8
        } else if (speedKmh > 50.0) {
            score -= 15
        }

        return score.coerceIn(10, 98)
    }

    /**
     * The comparison is inclusive and uses the last published radius, so an offer exactly at the
     * radius counts as inside.
     */
    fun isOfferWithinDynamicPerimeter(offerDistanceMeters: Double): Boolean {
        return offerDistanceMeters <= _geofenceState.value.computedRadiusMeters
    }
}
