/*
 * Estimates a motorcycle's fuel use and cost from three values: a model spec, a dry or rain
 * weather mode, and a price per liter. Each is held in a MutableStateFlow and exposed read-only as
 * a StateFlow. Every calculation reads the current values when called, so results follow the
 * latest setter with no caching. The effective km/l from calculateUrbanConsumptionKmPerLiter feeds
 * the liters, trip cost, cost per km, net profit, telemetry text and FuelConfig snapshot. A
 * companion holds the model catalogue, a name/id lookup with a generic fallback spec, and a lazily
 * created shared instance.
 */
package com.example

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * FuelManager realista com calibração climática (DRY vs RAIN) e dados de motos urbanas.
 * Combina física (arrasto + tráfego) com parâmetros nominais de consumo por modelo.
 */
class FuelManager(
    initialModel: MotorcycleModelSpec = DEFAULT_MOTORCYCLE,
    initialMode: WeatherMode = WeatherMode.DRY,
    initialFuelPrice: Double = DEFAULT_FUEL_PRICE_BRL
) {
    private val _motorcycleModel = MutableStateFlow(initialModel)
    val motorcycleModel: StateFlow<MotorcycleModelSpec> = _motorcycleModel.asStateFlow()
    private val _weatherMode = MutableStateFlow(initialMode)
    val weatherMode: StateFlow<WeatherMode> = _weatherMode.asStateFlow()
    private val _fuelPricePerLiter = MutableStateFlow(initialFuelPrice)
    val fuelPricePerLiter: StateFlow<Double> = _fuelPricePerLiter.asStateFlow()
    /**
     * Resolves free text through findModelByNameOrId, so an unrecognised name still yields a
     * usable custom spec instead of failing; the boolean maps to RAIN or DRY.
     */
    constructor(modelName: String, isRainMode: Boolean = false, fuelPrice: Double = DEFAULT_FUEL_PRICE_BRL) : this(
        findModelByNameOrId(modelName),
        if (isRainMode) WeatherMode.RAIN else WeatherMode.DRY,
        fuelPrice
    )

    fun setMotorcycleModel(model: MotorcycleModelSpec) {
        _motorcycleModel.value = model
        Log.i(
            TAG,
            "Modelo atualizado para: ${model.displayName} (Urbano nominal: ${model.baseUrbanConsumptionKmPerL} km/l)"
        )
    }

    fun setMotorcycleModel(modelName: String) {
        setMotorcycleModel(findModelByNameOrId(modelName))
    }

    /**
     * Any price below 1.0, including zero or negative input, is stored as 1.0.
     */
    fun setFuelPricePerLiter(price: Double) {
        _fuelPricePerLiter.value = price.coerceAtLeast(1.0)
    }

    fun setWeatherMode(mode: WeatherMode) {
        _weatherMode.value = mode
        Log.i(TAG, "Modo climático alterado para: ${mode.label} (${mode.description})")
    }

    fun setRainMode(isRain: Boolean) {
        setWeatherMode(if (isRain) WeatherMode.RAIN else WeatherMode.DRY)
    }

    /**
     * Only DRY flips to RAIN; any other current mode becomes DRY. The returned mode has already
     * been stored and logged.
     */
    fun toggleWeatherMode(): WeatherMode {
        val newMode = if (_weatherMode.value == WeatherMode.DRY) WeatherMode.RAIN else WeatherMode.DRY
        setWeatherMode(newMode)
        return newMode
    }

    fun isRainModeActive(): Boolean = _weatherMode.value == WeatherMode.RAIN

    /**
     * In dry mode this returns the nominal km/l unrounded; in rain mode it scales by the clamped
     * factor and rounds to one decimal. Example for the CG 160 in rain: 18/100*1.0 = 0.18, factor
     * 0.82, 41*0.82 = 33.62, giving 33.6. For the Pop 110i: 16/100*0.90 = 0.144, 55*0.856 = 47.08,
     * giving 47.1.
     */
    fun calculateUrbanConsumptionKmPerLiter(): Double {
        val model = _motorcycleModel.value
        val baseConsumption = model.baseUrbanConsumptionKmPerL
        return if (_weatherMode.value == WeatherMode.RAIN) {
            val affectedPercent = model.rainTrafficPenaltyPercent
            val drag = model.aeroDragCoefficient
            // Perda na chuva limitada entre 10% e 35% do consumo nominal
            val rainFactor = 1.0 - (affectedPercent / 100.0 * drag).coerceIn(0.1, 0.35)
            val adjusted = baseConsumption * rainFactor
            Math.round(adjusted * 10.0) / 10.0
        } else {
            baseConsumption
        }
    }

    /**
     * A non-positive distance gives 0 liters, and the kmPerL guard avoids dividing by a zero or
     * negative consumption. Example: 10 km dry on the CG 160 is 10/41 ≈ 0.2439 L.
     */
    fun calculateConsumptionLiters(distanceKm: Double): Double {
        if (distanceKm <= 0.0) return 0.0
        val kmPerL = calculateUrbanConsumptionKmPerLiter()
        return if (kmPerL > 0.0) distanceKm / kmPerL else 0.0
    }

    /**
     * The default price is read at call time, and the result is rounded to cents. Example: 0.2439
     * L * 5.89 = 1.4366, giving 1.44.
     */
    fun calculateFuelCost(distanceKm: Double, pricePerLiter: Double = _fuelPricePerLiter.value): Double {
        val liters = calculateConsumptionLiters(distanceKm)
        return Math.round(liters * pricePerLiter * 100.0) / 100.0
    }

    /**
     * Price over effective km/l, rounded to cents. For the CG 160 at 5.89: dry 5.89/41 ≈ 0.1437
     * gives 0.14, and rain 5.89/33.6 ≈ 0.1753 gives 0.18.
     */
    fun calculateCostPerKm(pricePerLiter: Double = _fuelPricePerLiter.value): Double {
        val kmPerL = calculateUrbanConsumptionKmPerLiter()
        return if (kmPerL > 0.0) Math.round(pricePerLiter / kmPerL * 100.0) / 100.0 else 0.0
    }

    /**
     * Always uses the stored price. The result goes negative when the fuel cost exceeds the
     * earnings.
     */
    fun calculateNetProfit(grossEarnings: Double, totalDistanceKm: Double): Double {
        val cost = calculateFuelCost(totalDistanceKm)
        return Math.round((grossEarnings - cost) * 100.0) / 100.0
    }

    /**
     * km/l prints with Kotlin's default Double text, while cost per km uses Locale.GERMANY, so it
     * shows a comma separator, e.g. "0,14". The rain line shows the raw rainTrafficPenaltyPercent
     * (e.g. -16.0% for the Pop 110i), not the drag-scaled loss of 14.4% used in the km/l.
     */
    fun getTelemetrySummary(): String {
        val model = _motorcycleModel.value
        val kmL = calculateUrbanConsumptionKmPerLiter()
        val costKm = calculateCostPerKm()
        val mode = _weatherMode.value
        return """
            🏍️ Modelo: ${model.displayName}
            🌦️ Condição: ${mode.label}
            ⛽ Consumo Urbano Efetivo: $kmL km/l
            💰 Custo Médio por KM: R$ ${
            String.format(
                Locale.GERMANY,
                "%.2f",
                costKm
            )
        }/km
            📊 Impacto Climático: ${if (isRainModeActive()) "-${model.rainTrafficPenaltyPercent}% (Arrasto + Tráfego)" else "Nominal"}
        """.trimIndent()
    }

    /**
     * Values are computed once here, so later setter calls do not change a returned FuelConfig. It
     * carries only the model id, not the full spec.
     */
    fun toFuelConfig(): FuelConfig {
        return FuelConfig(
            kmPerLiter = calculateUrbanConsumptionKmPerLiter(),
            fuelPricePerLiter = _fuelPricePerLiter.value,
            selectedModelId = _motorcycleModel.value.id,
            isRainModeActive = isRainModeActive()
        )
    }

    companion object {
        private const val TAG = "FuelManager"
        const val DEFAULT_FUEL_PRICE_BRL = 5.89
        // Consumo urbano nominal e penalidades de chuva por modelo
        val HONDA_CG_160 = MotorcycleModelSpec(
            "cg160",
            "Honda",
            "CG 160 Fan / Titan / Cargo",
            cilindradaCc = 162,
            baseUrbanConsumptionKmPerL = 41.0,
            aeroDragCoefficient = 1.0,
            rainTrafficPenaltyPercent = 18.0
        )
        val HONDA_BIZ_125 = MotorcycleModelSpec(
            "biz125",
            "Honda",
            "Biz 125",
            cilindradaCc = 124,
            baseUrbanConsumptionKmPerL = 45.0,
            aeroDragCoefficient = 0.95,
            rainTrafficPenaltyPercent = 17.0
        )
        val YAMAHA_FACTOR_150 = MotorcycleModelSpec(
            "factor150",
            "Yamaha",
            "Factor 150 ED / UBS",
            cilindradaCc = 149,
            baseUrbanConsumptionKmPerL = 42.0,
            aeroDragCoefficient = 1.0,
            rainTrafficPenaltyPercent = 18.0
        )
        val HONDA_POP_110 = MotorcycleModelSpec(
            "pop110",
            "Honda",
            "Pop 110i",
            cilindradaCc = 109,
            baseUrbanConsumptionKmPerL = 55.0,
            aeroDragCoefficient = 0.90,
            rainTrafficPenaltyPercent = 16.0
        )
        val SCOOTER_PCX_NMAX = MotorcycleModelSpec(
            "scooter",
            "Honda / Yamaha",
            "PCX 160 / NMax 160",
            cilindradaCc = 156,
            baseUrbanConsumptionKmPerL = 38.0,
            aeroDragCoefficient = 1.10,
            rainTrafficPenaltyPercent = 20.0
        )
        val YAMAHA_FAZER_250 = MotorcycleModelSpec(
            "fazer250",
            "Yamaha",
            "Fazer FZ25",
            cilindradaCc = 249,
            baseUrbanConsumptionKmPerL = 31.0,
            aeroDragCoefficient = 1.05,
            rainTrafficPenaltyPercent = 19.0
        )
        val HONDA_TWISTER_300 = MotorcycleModelSpec(
            "twister300",
            "Honda",
            "CB 300F Twister",
            cilindradaCc = 293,
            baseUrbanConsumptionKmPerL = 30.0,
            aeroDragCoefficient = 1.05,
            rainTrafficPenaltyPercent = 19.0
        )
        /**
         * The list order decides ties, because findModelByNameOrId takes the first match. For
         * example, "160" matches the CG 160 before the PCX/NMax scooter, whose name also contains
         * "160".
         */
        val KNOWN_MODELS = listOf(
            HONDA_CG_160,
            HONDA_BIZ_125,
            YAMAHA_FACTOR_150,
            HONDA_POP_110,
            SCOOTER_PCX_NMAX,
            YAMAHA_FAZER_250,
            HONDA_TWISTER_300
        )
        val DEFAULT_MOTORCYCLE = HONDA_CG_160
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized keeps two threads from both creating it. The shared
         * instance starts as CG 160, DRY, 5.89.
         */
        @Volatile
        private var INSTANCE: FuelManager? = null
        fun getInstance(): FuelManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FuelManager().also { INSTANCE = it }
            }
        }

        /**
         * The query is trimmed and lowercased. A spec matches if its id equals the query, its
         * model name contains the query, or the query contains its id or model name. Example:
         * "Titan" matches the CG 160 by name. "XRE 300" matches none and gets a custom 38 km/l
         * spec named with the untrimmed query; a blank query matches none and gets "Personalizado".
         */
        fun findModelByNameOrId(query: String): MotorcycleModelSpec {
            val clean = query.trim().lowercase()
            return KNOWN_MODELS.takeIf { clean.isNotEmpty() }?.find {
                it.id.equals(
                    clean,
                    ignoreCase = true
                ) || it.modelName.lowercase().contains(clean) || clean.contains(it.id) || clean.contains(
                    it.modelName.lowercase()
                )
            }
                ?: MotorcycleModelSpec(
                    "custom",
                    "Modelo",
                    query.ifBlank { "Personalizado" },
                    cilindradaCc = 150,
                    baseUrbanConsumptionKmPerL = 38.0,
                    aeroDragCoefficient = 1.0,
                    rainTrafficPenaltyPercent = 18.0
                )
        }

        /**
         * Both go through getInstance, so they reflect the shared instance, never a separately
         * constructed FuelManager.
         */
        fun getCurrentFuelPrice(): Double = getInstance().fuelPricePerLiter.value
        fun getEffectiveKmPerLiter(): Double = getInstance().calculateUrbanConsumptionKmPerLiter()
    }
}
