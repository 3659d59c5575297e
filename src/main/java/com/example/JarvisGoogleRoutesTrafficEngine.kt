/*
 * Scores a delivery offer by combining a traffic-aware drive time from pickup to dropoff with an
 * estimated restaurant counter wait and, when a second offer is being combined, an
 * angular-proximity check. calculateRouteWithTraffic posts to the Google Routes API through a
 * shared OkHttp client when an API key is set; otherwise, or on any failure, it falls back to a
 * time-of-day congestion table. Both paths end in parseTrafficMetrics, which turns a congestion
 * ratio into a level and a weight. evaluateOfferWithTrafficRoutes multiplies the traffic, kitchen
 * and angular weights into a clamped multiplier, computes net earnings per hour, and picks an
 * action by checking rejection rules before acceptance thresholds. Nothing is shared between calls
 * except the HTTP client, and the results depend on the device clock.
 */
package com.example

import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

object JarvisGoogleRoutesTrafficEngine {
    /**
     * Log tag for the debug message written when the online route request throws.
     */
    private const val TAG = "JarvisRoutesEngine"
    private const val GOOGLE_ROUTES_V2_URL = "https://routes.googleapis.com/directions/v2:computeRoutes"
    private const val GOOGLE_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json"
    
    // Chave do Google Routes; vazia desativa a consulta online.
    private const val API_KEY = ""

    /**
     * Gates the online request: a blank key sends every call straight to the local time-of-day
     * estimate without any network traffic.
     */
    private fun hasValidGoogleRoutesApiKey(): Boolean =
        API_KEY.isNotBlank()

    /**
     * A single client is reused for all requests. A connect or read stall longer than 5 seconds
     * throws, and that exception is caught in calculateRouteWithTraffic and turned into the local
     * estimate.
     */
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Busca ao vivo a duração de trânsito no Google Routes API.
     * Se a chave de API não estiver configurada, a resposta não trouxer rotas ou houver falha de rede,
     * usa a estimativa local de tráfego por faixa horária.
     */
    suspend fun calculateRouteWithTraffic(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        originName: String = "Origem",
        destName: String = "Destino"
    ): GoogleTrafficRouteResult = withContext(Dispatchers.IO) {
        
        // Distância em linha reta por haversine
        val straightDistKm = calculateGeodeticDistanceKm(originLat, originLng, destLat, destLng)
        // Scales the straight-line distance by 1.22 to approximate road distance, with a 0.5 km
        // floor. For example, 4 km becomes 4.88 km, while 0.3 km gives 0.366 and is raised to 0.5.
        // This value feeds the fallback and fills in a missing distanceMeters.
        val roadDistKm = (straightDistKm * 1.22).coerceAtLeast(0.5) // Ajuste urbano da distância em linha reta

        // Se possuirmos uma chave de produção do Google Cloud, chamaremos a API
        val hasValidKey = hasValidGoogleRoutesApiKey()
        // Without a key, the local estimate is returned before any JSON is built.
        if (!hasValidKey) {
            return@withContext calculateUrbanTrafficFallback(originLat, originLng, destLat, destLng, roadDistKm)
        }

        // Any exception inside this block, including timeouts and JSON parse errors, ends in the
        // local fallback instead of propagating to the caller.
        return@withContext try {
            // Request body for the Routes computeRoutes call: origin and destination as latLng,
            // two-wheeler mode, traffic-aware routing, and a single route with no alternatives.
            val bodyJson = org.json.JSONObject().apply {
                put("origin", org.json.JSONObject().apply {
                    put("location", org.json.JSONObject().apply {
                        put("latLng", org.json.JSONObject().apply {
                            put("latitude", originLat)
                            put("longitude", originLng)
                        })
                    })
                })
                put("destination", org.json.JSONObject().apply {
                    put("location", org.json.JSONObject().apply {
                        put("latLng", org.json.JSONObject().apply {
                            put("latitude", destLat)
                            put("longitude", destLng)
                        })
                    })
                })
                put("travelMode", "TWO_WHEELER")
                put("routingPreference", "TRAFFIC_AWARE_OPTIMAL")
                put("computeAlternativeRoutes", false)
            }

            // The field mask header limits the response to duration, staticDuration,
            // distanceMeters and travelAdvisory, which are the only route fields read below.
            val request = okhttp3.Request.Builder()
                .url(GOOGLE_ROUTES_V2_URL)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Goog-Api-Key", API_KEY)
                .addHeader("X-Goog-FieldMask", "routes.duration,routes.staticDuration,routes.distanceMeters,routes.travelAdvisory")
                .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body becomes an empty string, which JSONObject cannot parse, so that
                // case also reaches the catch and the fallback.
                val responseStr = response.body?.string() ?: ""
                val jsonObj = org.json.JSONObject(responseStr)
                val routesArray = jsonObj.optJSONArray("routes")
                // Only the first route is used. A non-success status, or a response with an empty
                // or absent routes array, falls through to the fallback after this block.
                if (routesArray != null && routesArray.length() > 0) {
                    val routeObj = routesArray.getJSONObject(0)
                    // Durations arrive as seconds strings with an "s" suffix, which is stripped
                    // before parsing; for example "754s" gives 754.0.
                    val durationStr = routeObj.optString("duration", "0s").replace("s", "")
                    // When staticDuration is absent, it defaults to the live duration, which makes
                    // the congestion scale 1.0.
                    val staticDurationStr = routeObj.optString("staticDuration", durationStr).replace("s", "")
                    val realDistMeters = routeObj.optDouble("distanceMeters", roadDistKm * 1000.0)

                    // An unparseable live duration is replaced by the road distance driven at 28
                    // km/h; for example, 5 km gives 642.9 seconds.
                    val liveDurationSec = durationStr.toDoubleOrNull() ?: (roadDistKm / 28.0 * 3600.0)
                    val staticDurationSec = staticDurationStr.toDoubleOrNull() ?: liveDurationSec

                    val liveDurationMin = liveDurationSec / 60.0
                    val staticDurationMin = staticDurationSec / 60.0
                    // Delay is clamped at zero, so a live time shorter than the static time never
                    // yields a negative delay.
                    val delayMin = max(0.0, liveDurationMin - staticDurationMin)
                    // The congestion ratio is live divided by static time. For example, 15 min
                    // live against 12 min static gives 1.25, which parseTrafficMetrics maps to
                    // MODERATE_BUSY. A zero static time falls back to 1.0 to avoid dividing by
                    // zero.
                    val scale = if (staticDurationMin > 0.0) liveDurationMin / staticDurationMin else 1.0

                    // Marks the result as realtime, using the API's distance converted to km
                    // rather than the 1.22-scaled estimate.
                    return@withContext parseTrafficMetrics(
                        originLat, originLng, destLat, destLng,
                        realDistMeters / 1000.0, staticDurationMin, liveDurationMin, delayMin, scale, true
                    )
                }
            }
            // Se a requisição falhar ou não trouxer rotas, usamos a estimativa local de tráfego
            calculateUrbanTrafficFallback(originLat, originLng, destLat, destLng, roadDistKm)
        } catch (e: Exception) {
            // Logs at debug level only; the caller still receives a normal result built by the
            // fallback.
            android.util.Log.d(TAG, "Tentativa de Google Routes online: ${e.message}. Acionando telemetria urbana local de tráfego.")
            // Fallback local
            calculateUrbanTrafficFallback(originLat, originLng, destLat, destLng, roadDistKm)
        }
    }

    /**
     * Avalia uma oferta simples:
     * 1. Consulta o Google Routes (ou a estimativa local) para o tempo de condução da coleta até a entrega.
     * 2. Estima o tempo de espera no balcão do restaurante.
     * 3. Consulta o filtro angular caso haja combinação ativa de pedidos.
     * 4. Ajusta o ganho/hora líquido e gera a recomendação de decisão.
     */
    suspend fun evaluateOfferWithTrafficRoutes(
        offerTitle: String,
        platform: String,
        payoutBrl: Double,
        pickupLat: Double,
        pickupLng: Double,
        dropoffLat: Double,
        dropoffLng: Double,
        restaurantName: String,
        pickupAddress: String,
        secondaryOffer: ScreenPoolOffer? = null,
        costPerKm: Double = 0.42
    ): JarvisAdjustedOfferScore {
        
        // 1. Consulta o rastreador em tempo real do trajeto de entrega
        val trafficResult = calculateRouteWithTraffic(
            originLat = pickupLat,
            originLng = pickupLng,
            destLat = dropoffLat,
            destLng = dropoffLng,
            originName = restaurantName,
            destName = "Entrega"
        )

        // Se houver combinação com P2 (Coleta Secundária), calculamos a espera combinada
        // e a divergência angular vetorial.
        var angularRes: AngularProximityResult? = null
        // Assigned exactly once in either branch below, so every path has a kitchen result before
        // the weights are combined.
        val kitchenRes: KitchenWaitAnalysisResult

        // With a second offer, both the kitchen wait and the angular score come from
        // AngularProximityKitchenMergingOptimizer, which receives the primary offer rebuilt as a
        // ScreenPoolOffer with the traffic result's distance.
        if (secondaryOffer != null) {
            // Tempo de deslocamento estimado entre as coletas P1 e P2 (28 km/h)
            val p1ToP2Km = calculateGeodeticDistanceKm(pickupLat, pickupLng, secondaryOffer.pickupLat, secondaryOffer.pickupLng)
            // Converts the P1-to-P2 distance to minutes at 28 km/h; for example, 3 km gives about
            // 6.43 min.
            val transitP1toP2Minutes = (p1ToP2Km / 28.0) * 60.0
            
            // Avalia a espera de cozinha considerando o deslocamento entre as coletas
            kitchenRes = AngularProximityKitchenMergingOptimizer.evaluateKitchenWaitWeight(
                o1 = ScreenPoolOffer(
                    appName = platform,
                    packageName = "com.delivery.app",
                    restaurantName = restaurantName,
                    pickupAddress = pickupAddress,
                    dropoffAddress = "Destino",
                    value = payoutBrl,
                    distanceKm = trafficResult.distanceKm,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    dropoffLat = dropoffLat,
                    dropoffLng = dropoffLng
                ),
                o2 = secondaryOffer,
                transitP1toP2Minutes = transitP1toP2Minutes
            )

            // Análise Angular Vetorial
            angularRes = AngularProximityKitchenMergingOptimizer.evaluateAngularProximity(
                o1 = ScreenPoolOffer(
                    appName = platform,
                    packageName = "com.delivery.app",
                    restaurantName = restaurantName,
                    pickupAddress = pickupAddress,
                    dropoffAddress = "Destino",
                    value = payoutBrl,
                    distanceKm = trafficResult.distanceKm,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    dropoffLat = dropoffLat,
                    dropoffLng = dropoffLng
                ),
                o2 = secondaryOffer
            )

        } else {
            // Espera estimada do restaurante único
            val waitPickupMins = AngularProximityKitchenMergingOptimizer.estimateSingleRestaurantWait(
                restaurantName, pickupAddress
            )
            
            // Multiplicador de horário de pico
            val isRushHours = isUrbanRushHour()
            // Peak windows here come from isUrbanRushHour (11 to 13 and 18 to 20 by hour), not
            // from the decimal-hour table used by the traffic fallback.
            val rushHourFactor = if (isRushHours) 1.35f else 1.0f
            
            // For example, a 6-minute base wait during rush hour becomes 6 × 1.35 = 8.1, which
            // rounds to 8.
            val activeWaitingMins = (waitPickupMins * rushHourFactor).roundToInt()
            
            // The weight is 1 / (1 + (wait/7)^1.6), so 0 min gives 1.0, 7 min gives 0.5, and 14
            // min gives about 0.25. It never drops below 0.15.
            val kitchenFactor = (1.0 / (1.0 + (activeWaitingMins.toDouble() / 7.0).pow(1.6))).toFloat().coerceIn(0.15f, 1.0f)
            
            // Risk bands are 0–4, 5–8, 9–13 and 14 minutes or more. Since the wait is already
            // rounded to whole minutes, there are no gaps between the bands.
            val riskLevel = when {
                activeWaitingMins <= 4 -> KitchenRiskLevel.MINIMAL_QUICK_GRAB
                activeWaitingMins <= 8 -> KitchenRiskLevel.ACCEPTABLE_NORMAL
                activeWaitingMins <= 13 -> KitchenRiskLevel.HIGH_DELAY_RISK
                else -> KitchenRiskLevel.CRITICAL_COLD_FOOD
            }
            
            // At exactly 14 minutes this flag is true, but the risk level is already
            // CRITICAL_COLD_FOOD, so the REJECT_KITCHEN_DELAY branch still applies.
            val isAcceptable = activeWaitingMins <= 14
            
            // Locale.US forces a dot as the decimal separator regardless of the device locale.
            val expl = "Tempo de balcão de ~${activeWaitingMins}m em $restaurantName. Fator peso: ${String.format(Locale.US, "%.2f", kitchenFactor)}."
            
            kitchenRes = KitchenWaitAnalysisResult(
                waitMinutesPickup1 = activeWaitingMins,
                batchDelayMinutes = 0,
                totalWaitMinutes = activeWaitingMins,
                isPeakDemandTime = isRushHours,
                peakMultiplierFactor = rushHourFactor,
                expectedWaveOrders = 0,
                zPopularityScore = 95,
                kitchenWaitWeightFactor = kitchenFactor,
                isKitchenAcceptable = isAcceptable,
                riskLevel = riskLevel,
                explanation = expl
            )
        }

        // 2. Consolidar pesos ponderados e calcular o multiplicador de score
        val wTraffic = trafficResult.trafficWeightFactor
        // This weight is the value from whichever branch produced kitchenRes. With no second
        // offer, the angular weight on the next line stays neutral at 1.0.
        val wKitchen = kitchenRes.kitchenWaitWeightFactor
        val wAngular = angularRes?.angularProximityScore ?: 1.0f
        
        // The 1.15 bonus applies only when there is a second offer whose app name differs from the
        // primary platform, compared case-insensitively.
        val platformMatchBonus = if (secondaryOffer != null && !platform.equals(secondaryOffer.appName, ignoreCase = true)) 1.15f else 1.0f

        // Each weight is raised to its own exponent before multiplying. For example, traffic 0.8,
        // kitchen 0.5 and angular 1.0 give 0.757 × 0.354 × 1.0 ≈ 0.27. The product is clamped to
        // 0.05–1.35, so the bonus can lift it above 1.
        val compositeMultiplier = (
            wTraffic.toDouble().pow(1.25) * 
            wKitchen.toDouble().pow(1.50) * 
            wAngular.toDouble().pow(1.35) * 
            platformMatchBonus
        ).toFloat().coerceIn(0.05f, 1.35f)

        // 3. Calcular ganho/hora nominal vs real
        // Tempo real: condução com trânsito + espera no balcão
        val totalActionMinutes = trafficResult.trafficDurationMinutes + kitchenRes.totalWaitMinutes
        
        // Road cost is distance times cost per km; for example, 6 km × 0.42 = 2.52 BRL. Net profit
        // is floored at zero, so an offer that does not cover the cost yields a zero rate instead
        // of a negative one.
        val roadCostBrl = trafficResult.distanceKm * costPerKm
        val netProfitBrl = max(0.0, payoutBrl - roadCostBrl)
        
        // Net profit per minute of live drive plus counter wait, scaled to an hour. For example,
        // 12 BRL over 20 minutes gives 36 BRL/h.
        val adjustedRateHr = if (totalActionMinutes > 0.0) (netProfitBrl / totalActionMinutes) * 60.0 else 0.0
        // Nominal é o ganho/hora esperado sem o trânsito e sem a espera estimada do restaurante
        val nominalTimeOnly = trafficResult.staticDurationMinutes + 5.0 // Estimativa básica 5 min coleta
        // The base rate uses the no-traffic drive time plus a fixed 5 minutes, so it is the
        // comparison point for how much traffic and waiting cut the rate.
        val baseRate = if (nominalTimeOnly > 0.0) (netProfitBrl / nominalTimeOnly) * 60.0 else 0.0
        
        // Score base limitado de 10 a 85 pontos
        val baseScore = (adjustedRateHr / 38.0 * 70.0).roundToInt().coerceIn(10, 85)
        // The base score maps 38 BRL/h to 70 points. For example, 70 points times a 0.27
        // multiplier is 18.9, which rounds to 19. The final score stays within 5–99.
        val finalOfferScore = (baseScore * compositeMultiplier).roundToInt().coerceIn(5, 99)

        // Determinar Ação e Explicação
        val action: JarvisTrafficAction
        // These three values are assigned in exactly one branch of the chain below.
        val explanation: String
        val voiceAlert: String

        // The checks run in a fixed order and the first match wins: angular divergence, severe
        // gridlock with more than 10 minutes of delay, kitchen delay, then the two acceptance
        // thresholds. A high score therefore cannot override any rejection above it.
        if (angularRes != null && !angularRes.isCompatibleAngularly) {
            action = JarvisTrafficAction.REJECT_ANGULAR_DIVERGENCE
            explanation = "⛔ Alerta de Contra-Fluxo: Divergência angular de ${angularRes.corridorAngleDiffDeg.roundToInt()}° entre os destinos. Desvio inviável."
            voiceAlert = "Jarvis: Destinos em direções opostas. Risco de contra-fluxo. Rejeite!"
        } else if (trafficResult.congestionLevel == TrafficCongestionLevel.SEVERE_GRIDLOCK && trafficResult.trafficDelayMinutes > 10.0) {
            action = JarvisTrafficAction.REJECT_TRAFFIC_CONGESTION
            explanation = "⛔ Alerta de Gargalo no Google Routes: Tráfego adiciona ${String.format(Locale.US, "%.0f", trafficResult.trafficDelayMinutes)} min de atraso. Corrida derruba ganho para R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h."
            voiceAlert = "Jarvis: Trânsito travou a via no Google. Atraso de ${trafficResult.trafficDelayMinutes.roundToInt()} minutos. Rejeite!"
        } else if (!kitchenRes.isKitchenAcceptable || kitchenRes.riskLevel == KitchenRiskLevel.CRITICAL_COLD_FOOD) {
            action = JarvisTrafficAction.REJECT_KITCHEN_DELAY
            explanation = "⛔ Alerta de Espera Crítica: $restaurantName com retenção de ~${kitchenRes.waitMinutesPickup1}m no balcão. Risco severo de esfriar bag."
            voiceAlert = "Jarvis: Restaurante com fila longa no balcão. Vai esfriar seu pedido. Rejeite!"
        } else if (finalOfferScore >= 75 && trafficResult.congestionLevel == TrafficCongestionLevel.CLEAR_SPEEDWAY) {
            action = JarvisTrafficAction.ACCEPT_OPTIMAL
            explanation = "💎 Oferta Otimizada: Google Routes aponta via livre (${String.format(Locale.US, "%.0f", trafficResult.trafficDurationMinutes)} min), balcão rápido (~${kitchenRes.waitMinutesPickup1}m) e ganho real de R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h."
            voiceAlert = "Jarvis: Rota livre no Google e balcão rápido. Ganho real de R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h. Aceite recomendado!"
        } else if (finalOfferScore >= 55) {
            action = JarvisTrafficAction.ACCEPT_CAUTION
            explanation = "⚡ Aceite com Atenção: +${String.format(Locale.US, "%.0f", trafficResult.trafficDelayMinutes)}m trânsito detectado no Google Routes. Balcão estimado em ~${kitchenRes.waitMinutesPickup1}m. Retorno líquido ajustado de R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h."
            voiceAlert = "Jarvis: Trânsito moderado na via. R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h. Compensa aceitar com cautela."
        } else {
            // Any score below 55 that no earlier rule caught ends here, with the same
            // traffic-rejection action and wording even when the traffic delay is small.
            action = JarvisTrafficAction.REJECT_TRAFFIC_CONGESTION
            explanation = "⛔ Alerta de Gargalo no Google Routes: Tráfego adiciona ${String.format(Locale.US, "%.0f", trafficResult.trafficDelayMinutes)} min de atraso. Corrida derruba ganho para R$ ${String.format(Locale.US, "%.2f", adjustedRateHr)}/h."
            voiceAlert = "Jarvis: Trânsito travou a via no Google. Atraso de ${trafficResult.trafficDelayMinutes.roundToInt()} minutos. Rejeite!"
        }

        // Returns both the nominal and adjusted hourly rates together with each raw weight, so
        // callers can show how the final score was reached.
        return JarvisAdjustedOfferScore(
            offerTitle = offerTitle,
            platform = platform,
            basePayoutBrl = payoutBrl,
            totalDistanceKm = trafficResult.distanceKm,
            nominalHourlyRateBrl = baseRate,
            adjustedHourlyRateBrl = adjustedRateHr,
            trafficResult = trafficResult,
            kitchenResult = kitchenRes,
            angularResult = angularRes,
            trafficWeight = wTraffic,
            kitchenWaitWeight = wKitchen,
            angularProximityWeight = wAngular,
            compositeWeightMultiplier = compositeMultiplier,
            finalScore = finalOfferScore,
            recommendedAction = action,
            tacticalExplanation = explanation,
            helmetVoiceAlert = voiceAlert
        )
    }

    // Estimativa de tráfego por faixa horária quando a API não está disponível
    private fun calculateUrbanTrafficFallback(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        roadDistKm: Double
    ): GoogleTrafficRouteResult {
        // Calendar.getInstance uses the device's default time zone, so the congestion windows
        // follow local wall-clock time.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        // Minutes become a fraction of an hour; for example, 17:15 gives 17.25, the first moment
        // of the evening peak. Every window includes both of its ends.
        val decimalHour = hour + (minute / 60.0)

        // Perda de escala de tráfego baseada em picos matinais/almoço/vespertinos
        val congestionRatio = when {
            decimalHour >= 17.25 && decimalHour <= 19.75 -> 1.55    // Pico severo vespertino (17h15 as 19h45)
            decimalHour >= 12.0 && decimalHour <= 13.75 -> 1.35     // Pico almoço
            decimalHour >= 7.75 && decimalHour <= 9.50  -> 1.30     // Pico matinal
            // The overnight window wraps past midnight, which is why it uses OR: 22:30 onward, or
            // up to 05:30.
            decimalHour >= 22.5 || decimalHour <= 5.5  -> 0.95       // Madrugada livre
            else -> 1.12                                             // Fluxo regular
        }

        // Free-flow speed for the estimate. For example, 8 km takes 15 min, and at the 1.55
        // evening ratio that becomes 23.25 min, a delay of 8.25 min.
        val freeFlowSpeedKmh = 32.0 // Velocidade média em via livre (km/h)
        val freeFlowDurationMin = (roadDistKm / freeFlowSpeedKmh) * 60.0
        val liveDurationMin = freeFlowDurationMin * congestionRatio
        val delayMin = max(0.0, liveDurationMin - freeFlowDurationMin)

        // The fallback passes its table ratio directly as the congestion scale and flags the
        // result as not realtime.
        return parseTrafficMetrics(
            originLat, originLng, destLat, destLng,
            roadDistKm, freeFlowDurationMin, liveDurationMin, delayMin, congestionRatio, false
        )
    }

    /**
     * The shared final step for both the live and fallback paths, so level thresholds, weights and
     * rounding are the same whichever source was used.
     */
    private fun parseTrafficMetrics(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        distanceKm: Double,
        staticMin: Double,
        trafficMin: Double,
        delayMin: Double,
        congestionRatio: Double,
        isRealtime: Boolean
    ): GoogleTrafficRouteResult {
        // Level boundaries are inclusive upper bounds. For example, 1.30 is MODERATE_BUSY, while
        // 1.35 and 1.55 are HEAVY_SLOWDOWN.
        val level = when {
            congestionRatio <= 1.12 -> TrafficCongestionLevel.CLEAR_SPEEDWAY
            congestionRatio <= 1.32 -> TrafficCongestionLevel.MODERATE_BUSY
            congestionRatio <= 1.60 -> TrafficCongestionLevel.HEAVY_SLOWDOWN
            else -> TrafficCongestionLevel.SEVERE_GRIDLOCK
        }

        // Fator de peso cai conforme a razão de congestionamento sobe acima de 1.0
        val weightFactor = (1.0 / (1.0 + 1.15 * max(0.0, congestionRatio - 1.0))).toFloat().coerceIn(0.20f, 1.0f)

        // Distance is rounded to one decimal place, so 4.88 km is stored as 4.9. Durations and
        // delay are kept unrounded and are only formatted in the summary label.
        return GoogleTrafficRouteResult(
            originLat = originLat,
            originLng = originLng,
            destinationLat = destLat,
            destinationLng = destLng,
            distanceKm = Math.round(distanceKm * 10.0) / 10.0,
            staticDurationMinutes = staticMin,
            trafficDurationMinutes = trafficMin,
            trafficDelayMinutes = delayMin,
            congestionScale = congestionRatio,
            congestionLevel = level,
            trafficWeightFactor = weightFactor,
            isRealtimeGoogle = isRealtime,
            summaryLabel = "${level.iconEmoji} ${level.label}: ${String.format(Locale.US, "%.1f", trafficMin)} min (+${String.format(Locale.US, "%.1f", delayMin)}m de lentidão) via ${if (isRealtime) "Google Routes API v2" else "Telemetria de Tráfego Jarvis"}."
        )
    }

    /**
     * Hours 11–13 and 18–20 are inclusive, so the flag covers 11:00–13:59 and 18:00–20:59.
     */
    private fun isUrbanRushHour(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return (h in 11..13) || (h in 18..20)
    }

    /**
     * Divides the meters returned by LocationForegroundService by 1000. Both the road-distance
     * estimate and the P1-to-P2 leg use this function.
     */
    private fun calculateGeodeticDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        return LocationForegroundService.calculateHaversineMeters(lat1, lon1, lat2, lon2) / 1000.0
    }
}
