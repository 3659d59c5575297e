/*
 * Turns raw offer notification text into a structured response. Referral texts become a progress
 * message toward a five-referral goal. All other texts are parsed for payout and distance, judged
 * against fixed per-km and per-hour cutoffs, given a spoken alert in the chosen style and, when
 * rejected, a shareable card. processInput is the single entry point that processInputToJson,
 * processAndVoice and processInputWithTraffic wrap; the last reruns a successful ride result
 * through the traffic engine and replaces its decision and voice text. The only shared mutable
 * state is the active voice style, which initialize restores from shared preferences; until it is
 * called, the default style applies.
 */
package com.example

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Motor Central de IA Determinística do Jarvis.
 * Processa o texto bruto da notificação (capturado da tela), avalia a eficiência financeira
 * em reais por km e horas, dita o alerta vocal no estilo selecionado (tom militar/revoltado),
 * aciona o detector de lotes concorrentes e gera posts compartilháveis para o WhatsApp.
 */
object JarvisNeuralCockpitEngine {

    private const val TAG = "JarvisNeuralCockpit"
    /**
     * setVoiceStyle writes and initialize reads this same preferences file and key, so both must
     * change together or a saved style is silently lost and the default returns.
     */
    private const val PREFS_NAME = "jarvis_neural_cockpit_prefs"
    private const val KEY_VOICE_STYLE = "key_jarvis_voice_style_preference"

    /**
     * serializeNulls makes absent parts such as error_message or ride_data appear as explicit JSON
     * nulls instead of being dropped, so consumers always see the same key set.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    /**
     * Estilos de alerta vocal (Voice Alert Styles) do Jarvis.
     */
    enum class VoiceAlertStyle(val id: String, val label: String) {
        // The first entry doubles as the fallback in fromId, and each id equals the entry name
        // because it is the string persisted in preferences.
        TACTICAL_ANGRY("TACTICAL_ANGRY", "Revoltado / Debochado (Padrão)"),
        STANDARD("STANDARD", "Padrão / Profissional"),
        WAR_GENERAL("WAR_GENERAL", "Estrategista / Militar");

        companion object {
            fun fromId(id: String?): VoiceAlertStyle {
                // Matching ignores case, and a null, blank or unknown id falls back to
                // TACTICAL_ANGRY, so a corrupted preference never throws.
                return entries.find { it.id.equals(id, ignoreCase = true) } ?: TACTICAL_ANGRY
            }
        }
    }

    // Estilo de voz ativo atual (padrão Tactical Angry), restaurado das preferências em initialize
    var activeVoiceStyle: VoiceAlertStyle = VoiceAlertStyle.TACTICAL_ANGRY
        /**
         * Only setVoiceStyle and initialize can change the style; per-call choices go through
         * styleOverride instead and leave this value untouched.
         */
        private set

    /**
     * With a null context the style changes only in memory, so a later initialize call restores
     * whatever was last persisted; apply() writes asynchronously.
     */
    fun setVoiceStyle(style: VoiceAlertStyle, context: Context? = null) {
        activeVoiceStyle = style
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putString(KEY_VOICE_STYLE, style.id)?.apply()
    }

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedStyleId = prefs.getString(KEY_VOICE_STYLE, VoiceAlertStyle.TACTICAL_ANGRY.id)
        // Runs fromId on the stored string, so any unrecognized saved value degrades to
        // TACTICAL_ANGRY.
        activeVoiceStyle = VoiceAlertStyle.fromId(savedStyleId)
    }

    /**
     * Processa o texto bruto da notificação (ou OCR) de forma determinística e retorna o objeto de dados.
     */
    fun processInput(rawText: String, styleOverride: VoiceAlertStyle? = null): JarvisResponse {
        val trimmed = rawText.trim()
        // Whitespace-only input is rejected here, before any parsing, with the INVALID_DATA error
        // response.
        if (trimmed.isEmpty()) {
            return buildErrorResponse("Nenhum texto de oferta fornecido para processamento.")
        }

        // Referral detection runs first, so a text carrying both referral markers and ride figures
        // is always treated as a referral event and never scored.
        if (isReferralEvent(trimmed)) {
            return processReferralEvent(trimmed)
        }

        // A per-call override wins over the stored style without replacing it.
        val activeStyle = styleOverride ?: activeVoiceStyle
        return processRideAnalysis(trimmed, activeStyle)
    }

    /**
     * Processa e retorna os dados do Jarvis em formato JSON bruto.
     */
    fun processInputToJson(rawText: String, styleOverride: VoiceAlertStyle? = null): String {
        val response = processInput(rawText, styleOverride)
        // Output is pretty-printed with snake_case keys taken from the SerializedName annotations.
        return gson.toJson(response)
    }

    /**
     * Processa o texto, compila o JSON, e aciona o motor de Text-to-Speech injetando o
     * texto de voice_alert correspondente no estilo selecionado.
     */
    fun processAndVoice(context: Context, rawText: String, styleOverride: VoiceAlertStyle? = null): JarvisResponse {
        val response = processInput(rawText, styleOverride)

        // Only successful responses are spoken; a success carries either rideData or referralData,
        // and ride data is checked first.
        if (response.status == "SUCCESS" && response.rideData != null) {
            try {
                // TTS failures are logged and swallowed, so the analysis result is still returned
                // even when speech cannot start.
                val tts = OfferTextToSpeechEngine.getInstance(context)
                tts.speak(response.rideData.voiceAlert.text, queueMode = TextToSpeech.QUEUE_FLUSH) // QUEUE_FLUSH forçado
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao emitir voice_alert do Jarvis via TTS: ${e.message}")
            }
        } else if (response.status == "SUCCESS" && response.referralData != null) {
            try {
                val tts = OfferTextToSpeechEngine.getInstance(context)
                tts.speak(response.referralData.messageText, queueMode = TextToSpeech.QUEUE_FLUSH)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao emitir mensagem de indicação do Jarvis via TTS: ${e.message}")
            }
        }

        return response
    }

    /**
     * Processa a oferta e a reavalia pelo motor de trânsito JarvisGoogleRoutesTrafficEngine.
     * Cruza o payout visível bruto (R$) com a avaliação de tráfego da rota estimada, substitui a
     * decisão (REJECT quando a ação recomendada não é aprovada, ACCEPT quando é ACCEPT_OPTIMAL)
     * e o texto de voz do Jarvis pelo alerta gerado pelo motor de trânsito.
     */
    suspend fun processInputWithTraffic(
        rawText: String,
        styleOverride: VoiceAlertStyle? = null,
        secondaryOffer: ScreenPoolOffer? = null
    ): JarvisResponse {
        // The base deterministic analysis runs first; the traffic engine only refines a successful
        // ride result.
        val baseResponse = processInput(rawText, styleOverride)

        // Errors and referral responses are returned unchanged, without consulting the traffic
        // engine.
        if (baseResponse.status != "SUCCESS" || baseResponse.rideData == null) {
            return baseResponse
        }

        val cleanText = rawText.trim()
        val restaurantExtracted = extractRestaurant(cleanText) ?: "Restaurante Parceiro"
        // When no address is found, the restaurant name (or its fixed default) is reused as the
        // pickup text.
        val pickupExtracted = extractPickupAddress(cleanText) ?: restaurantExtracted

        val payoutBrl = baseResponse.rideData.financials.payoutBrl
        val totalDistKm = baseResponse.rideData.financials.totalDistanceKm

        // Coordenadas fixas de coleta; a entrega é deslocada proporcionalmente à distância total
        val mockPickupLat = -23.5615
        val mockPickupLon = -46.6558
        // The delivery point is offset from the fixed pickup by distance times constant factors;
        // for 10 km that is 0.05 in latitude and 0.06 in longitude.
        val mockDeliveryLat = mockPickupLat - (totalDistKm * 0.005)
        val mockDeliveryLon = mockPickupLon - (totalDistKm * 0.006)

        val adjustedScore = JarvisGoogleRoutesTrafficEngine.evaluateOfferWithTrafficRoutes(
            offerTitle = "${baseResponse.rideData.platform}: $restaurantExtracted",
            platform = baseResponse.rideData.platform,
            payoutBrl = payoutBrl,
            pickupLat = mockPickupLat,
            pickupLng = mockPickupLon,
            dropoffLat = mockDeliveryLat,
            dropoffLng = mockDeliveryLon,
            restaurantName = restaurantExtracted,
            pickupAddress = pickupExtracted,
            secondaryOffer = secondaryOffer
        )

        // An unapproved traffic action forces REJECT. An approved ACCEPT_OPTIMAL forces ACCEPT,
        // and any other approved action keeps the base action, which may still be REJECT or BATCH.
        // Score and reason always come from the traffic engine.
        val updatedDecision = if (!adjustedScore.recommendedAction.isApproved) {
            JarvisDecision(
                action = "REJECT",
                score = adjustedScore.finalScore,
                reason = adjustedScore.tacticalExplanation
            )
        } else {
            JarvisDecision(
                action = if (adjustedScore.recommendedAction == JarvisTrafficAction.ACCEPT_OPTIMAL) "ACCEPT" else baseResponse.rideData.decision.action,
                score = adjustedScore.finalScore,
                reason = adjustedScore.tacticalExplanation
            )
        }

        // The style id of the original alert is kept while its text is replaced. Financials and
        // the viral card are carried over unchanged from the base analysis, even if the decision
        // flips.
        val updatedRideData = baseResponse.rideData.copy(
            decision = updatedDecision,
            voiceAlert = JarvisVoiceAlert(
                styleUsed = baseResponse.rideData.voiceAlert.styleUsed,
                text = adjustedScore.helmetVoiceAlert
            ),
            trafficAdjustedScore = adjustedScore
        )

        return baseResponse.copy(
            rideData = updatedRideData
        )
    }

    // ==========================================
    // MOTOR DE ANÁLISE E IA DETERMINÍSTICA PARA CORRIDAS
    // ==========================================

    private fun processRideAnalysis(text: String, style: VoiceAlertStyle): JarvisResponse {
        // 1. Extrair e calcular variáveis matemáticas
        val payoutBrl = extractPayout(text)
        // Both values must be present and positive; this also guarantees the per-km division below
        // never divides by zero.
        val totalDistanceKm = extractDistance(text)

        if (payoutBrl == null || payoutBrl <= 0.0 || totalDistanceKm == null || totalDistanceKm <= 0.0) {
            return buildErrorResponse("Valor financeiro em R$ ou distância em KM ausentes ou ilegíveis na notificação.")
        }

        val platform = detectPlatform(text)
        // Taxa por km arredondada em centavos
        val ratePerKm = Math.round(payoutBrl / totalDistanceKm * 100.0) / 100.0
        
        // Estimativa inteligente do tempo da corrida (baseado em tráfego médio urbano de 25km/h + tempo de coleta base)
        val baseTimeMin = 8.0
        // Assumes 25 km/h, so 5 km takes 12 minutes, and adds 8 fixed minutes, giving 20.
        val travelTimeMin = (totalDistanceKm / 25.0) * 60.0
        val estimatedTimeMin = (travelTimeMin + baseTimeMin).roundToInt().coerceAtLeast(8)
        
        // Taxa horária estimada (R$/hora trabalhada), arredondada em centavos
        val estimatedHourlyRate = Math.round((payoutBrl / estimatedTimeMin) * 60.0 * 100.0) / 100.0

        // 2. Decisão Determinística
        // Critérios:
        // - R$ 1,80 por km abaixo disso = PREJUÍZO
        // - R$ 30 por hora abaixo disso = LIXO
        // - Corridas em dupla (Batch) = Aceitar se a rota fizer sentido
        
        val hasDoubleRouteIndicator = text.contains("batch", ignoreCase = true) || 
                                      text.contains("dupla", ignoreCase = true) ||
                                      text.contains("agrupada", ignoreCase = true) ||
                                      text.contains("duas entregas", ignoreCase = true)

        // The pickup-distance check only runs when the word "coleta" appears, even though the
        // extractor also accepts other keywords.
        val isColetaDistanceLargeIndicator = if (text.contains("coleta", ignoreCase = true)) {
            val pickupDistance = extractPickupDistance(text)
            pickupDistance != null && pickupDistance > 4.0
        } else false

        val decisionAction: String
        val decisionScore: Int
        val decisionReason: String

        // Branch order matters: any batch keyword wins regardless of rates, then the double cutoff
        // for ACCEPT, then hard rejection, then the borderline rejection.
        if (hasDoubleRouteIndicator) {
            decisionAction = "BATCH"
            decisionScore = 88
            decisionReason = "Rota dupla compatível com desvio mínimo e ganho total otimizado."
        } else if (ratePerKm >= 1.80 && estimatedHourlyRate >= 30.0) {
            decisionAction = "ACCEPT"
            // Score escalado conforme a robustez da corrida
            val scoreBonus = ((ratePerKm - 1.80) * 8.0).toInt() + ((estimatedHourlyRate - 30.0) / 6.0).toInt()
            decisionScore = (80 + scoreBonus).coerceIn(80, 99)
            decisionReason = "Excelente taxa de R$ ${formatCurrency(ratePerKm)} por km e retorno de R$ ${formatCurrency(estimatedHourlyRate)}/hora."
        } else if (ratePerKm < 1.50 || isColetaDistanceLargeIndicator) {
            decisionAction = "REJECT"
            // For 1.20/km, 15*1.2 gives 18; the clamp keeps hard rejections within 5..30.
            decisionScore = (15.0 * ratePerKm).toInt().coerceIn(5, 30)
            decisionReason = if (isColetaDistanceLargeIndicator) {
                "Coleta excessiva superior a 4,0 km sem taxa compensatória."
            } else {
                "Corrida lixo! Taxa humilhante de R$ ${formatCurrency(ratePerKm)} por km. Prejuízo financeiro direto."
            }
        } else {
            // Situação limiar (a partir de R$ 1,50/km, mas abaixo do corte por km ou por hora). Rejeição por padrão estrito.
            decisionAction = "REJECT"
            // Example: R$ 8,00 over 5 km gives 1.60/km and 24/h, which clears the 1.50 floor but
            // misses both cutoffs and gets the fixed score 42.
            decisionScore = 42
            decisionReason = "Taxa de R$ ${formatCurrency(ratePerKm)}/km e R$ ${formatCurrency(estimatedHourlyRate)}/h abaixo do corte (mínimo R$ 1,80/km e R$ 30,00/h)."
        }

        // 3. Formatar o texto de texto-para-voz (voice alert) no estilo ativo
        val voiceAlertText = generateVoiceAlert(style, decisionAction, payoutBrl, totalDistanceKm, ratePerKm, estimatedHourlyRate)

        // 4. Motor Viral: Se a corrida foi REJEITADA, gerar o card do Grupo e texto para WhatsApp
        var viralGroupCard: JarvisViralGroupCard? = null
        // Only REJECT decisions produce a card; ACCEPT and BATCH responses carry a null
        // viral_group_card.
        if (decisionAction == "REJECT") {
            viralGroupCard = generateViralGroupCard(platform, payoutBrl, totalDistanceKm, ratePerKm)
        }

        // Financials hold the rounded values, so JSON consumers see the same figures the decision
        // and voice text used.
        val resp = JarvisRideData(
            platform = platform,
            financials = JarvisFinancials(
                payoutBrl = payoutBrl,
                totalDistanceKm = totalDistanceKm,
                ratePerKm = ratePerKm,
                estimatedTimeMinutes = estimatedTimeMin,
                estimatedHourlyRateBrl = estimatedHourlyRate
            ),
            decision = JarvisDecision(
                action = decisionAction,
                score = decisionScore,
                reason = decisionReason
            ),
            voiceAlert = JarvisVoiceAlert(
                styleUsed = style.id,
                text = voiceAlertText
            ),
            viralGroupCard = viralGroupCard
        )

        return JarvisResponse(
            type = "RIDE_ANALYSIS",
            status = "SUCCESS",
            errorMessage = null,
            rideData = resp
        )
    }

    // ==========================================
    // MOTOR DE VOZ DO JARVIS (ALERT STYLE ENGINE)
    // ==========================================

    private fun generateVoiceAlert(
        style: VoiceAlertStyle,
        action: String,
        payout: Double,
        distance: Double,
        ratePerKm: Double,
        hourlyRate: Double
    ): String {
        val ratePerKmStr = formatCurrency(ratePerKm)
        val payoutStr = formatCurrency(payout)
        // Locale.GERMAN formats with a decimal comma, so 7.5 km is spoken as "7,5", matching
        // formatCurrency.
        val distanceStr = String.format(Locale.GERMAN, "%.1f", distance)
        val hourlyRateStr = formatCurrency(hourlyRate)

        // The when over the enum is exhaustive. Inside each style, any action other than ACCEPT or
        // BATCH falls through to the rejection wording.
        return when (style) {
            VoiceAlertStyle.TACTICAL_ANGRY -> {
                if (action == "ACCEPT") {
                    "Corrida top parceiro! R$ $ratePerKmStr o km. Pega rápido antes que suma!"
                } else if (action == "BATCH") {
                    "Rota dupla patrão! R$ $payoutStr na mesma viagem. Pega que compensa!"
                } else {
                    // The angry style has a harsher line for offers under R$ 1,00 per km; the
                    // other styles ignore this split.
                    if (ratePerKm < 1.0) {
                        "Fora de cogitação irmão! R$ $payoutStr pra rodar ${distanceStr} km? Rejeita esse lixo agora!"
                    } else {
                        "Fora de cogitação irmão! R$ $payoutStr por ${distanceStr} km não paga o combustível, rejeita!"
                    }
                }
            }
            VoiceAlertStyle.STANDARD -> {
                if (action == "ACCEPT") {
                    "Oferta recomendada: R$ $ratePerKmStr por quilômetro e R$ $hourlyRateStr por hora. Aceitar."
                } else if (action == "BATCH") {
                    "Dupla rota viável: ganho total de R$ $payoutStr. Aceitar lote."
                } else {
                    "Corrida rejeitada: taxa de R$ $ratePerKmStr por km abaixo da meta estipulada."
                }
            }
            VoiceAlertStyle.WAR_GENERAL -> {
                if (action == "ACCEPT") {
                    "Atenção soldado! Oferta de elite: R$ $ratePerKmStr o quilômetro. Aceitar missão imediatamente!"
                } else if (action == "BATCH") {
                    "Comboio tático liberado! Dupla entrega em rota otimizada. Proceder com avanço!"
                } else {
                    "Soldado, recuse essa missão! Prejuízo de combustível garantido. Aguarde a próxima."
                }
            }
        }
    }

    // ==========================================
    // MOTOR VIRAL PARA O GRUPO DE MOTOBOYS
    // ==========================================

    private fun generateViralGroupCard(
        platform: String,
        payout: Double,
        distance: Double,
        ratePerKm: Double
    ): JarvisViralGroupCard {
        val payoutStr = formatCurrency(payout)
        val distanceStr = String.format(Locale.GERMAN, "%.1f", distance)
        val ratePerKmStr = formatCurrency(ratePerKm)

        // The headline is picked at random on each call, so the same rejected offer can produce
        // different cards.
        val headlines = listOf(
            "🚨 TENTATIVA DE ASSALTO DE ALGORITMO!",
            "⛽ ALERTA DE PREJUÍZO: MOTO NÃO ANDA COM ÁGUA!",
            "📉 TAXA DE FOME REJEITADA PELO JARVIS!",
            "🗑\uFE0F MAIS UMA CORRIDA LIXO JOGADA FORA!"
        )
        val chosenHeadline = headlines.random()

        // Link de compartilhamento da campanha viral
        val shareLink = "https://share.example/"
        
        // Uses the same comma-decimal strings as the voice alert, with the detected platform label
        // embedded.
        val shareText = "Acharam que minha moto anda com água! R$ $payoutStr pra rodar $distanceStr KM (R$ $ratePerKmStr/km) no $platform. O Jarvis rejeitou na hora. Veja se o seu app te livra disso: $shareLink"

        return JarvisViralGroupCard(
            headline = chosenHeadline,
            shareTextWhatsapp = shareText
        )
    }

    // ==========================================
    // PARSERS E EXTRATORES DE STRING (REGEX ROBUSTO)
    // ==========================================

    private fun isReferralEvent(text: String): Boolean {
        // Matching ignores case and works on substrings, so any of these markers anywhere in the
        // text diverts it to referral handling.
        return text.contains("REFERRAL", ignoreCase = true) ||
                text.contains("EMBAIXADOR", ignoreCase = true) ||
                text.contains("META_5", ignoreCase = true) ||
                text.contains("Confirmados:", ignoreCase = true) ||
                text.contains("AmigoPago", ignoreCase = true)
    }

    /**
     * Builds the referral message from loosely labelled fields. Each field has a fallback, so this
     * method always returns SUCCESS even when nothing is extracted.
     */
    private fun processReferralEvent(text: String): JarvisResponse {
        // Extrair nome do piloto
        val pilotoName = extractRegex(text, "(?:User|Piloto|Usuario|Nome):\\s*([A-Za-zÀ-ÿ]+)") ?: "Rafael"
        // Extrair total de referidos confirmados
        val confirmedStr = extractRegex(text, "(?:Confirmados|Indicados|Ativos):\\s*(\\d+)")
        // A missing or non-numeric count defaults to 1, not 0.
        val confirmedCount = confirmedStr?.toIntOrNull() ?: 1
        // Extrair nome do amigo indicado
        val friendName = extractRegex(text, "(?:AmigoPago|Amigo|Indicado):\\s*([A-Za-zÀ-ÿ\\s]+?)(?:[|\\]\\n]|$)")?.trim() ?: "Novo Parceiro"

        // The count is clamped to 0..5. Example: "Confirmados: 3" gives "[▓▓▓░░]" with 2
        // remaining, and "Confirmados: 7" counts as 5 and unlocks.
        val safeConfirmed = confirmedCount.coerceIn(0, 5)

        // Montar a barra visual de progresso em caracteres de bloco
        val progressBar = when (safeConfirmed) {
            0 -> "[░░░░░]"
            1 -> "[▓░░░░]"
            2 -> "[▓▓░░░]"
            3 -> "[▓▓▓░░]"
            4 -> "[▓▓▓▓░]"
            else -> "[▓▓▓▓▓]"
        }

        val isUnlocked = safeConfirmed >= 5
        val remaining = 5 - safeConfirmed

        // The unlocked message hardcodes the full bar and 5/5, while the other message uses the
        // computed bar and remaining count.
        val formattedMessage = if (isUnlocked) {
            "PARABÉNS, $pilotoName! $friendName confirmou. Placar: [▓▓▓▓▓] 5/5! Meta batida! Seu PLANO ANUAL VIP de R$ 650,00 foi DESBLOQUEADO GRATUITAMENTE por 365 dias!"
        } else {
            "Aí sim, $pilotoName! $friendName pagou a 1ª semana. Placar: $progressBar $safeConfirmed/5. Falta só $remaining motoboy pra você liberar o Plano Anual VIP grátis por 1 ano!"
        }

        return JarvisResponse(
            type = "REFERRAL_EVENT",
            status = "SUCCESS",
            errorMessage = null,
            rideData = null,
            referralData = JarvisReferralData(
                userName = pilotoName,
                confirmedReferrals = safeConfirmed,
                targetReferrals = 5,
                progressBar = progressBar,
                isAnnualVipUnlocked = isUnlocked,
                messageText = formattedMessage
            )
        )
    }

    /**
     * The first matching keyword wins in this order; the input is lowercased first, so keyword
     * case does not matter.
     */
    private fun detectPlatform(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        return when {
            lower.contains("ifood") -> "iFood"
            lower.contains("uber") -> "Uber Direct"
            // "99" counts only as a name on its own, not as digits of a number such as R$ 19,99.
            Regex("(?<![\\d.,])99(?![.,]?\\d)").containsMatchIn(lower) || lower.contains("99food") -> "99Food"
            lower.contains("rappi") -> "Rappi"
            else -> "Desconhecido"
        }
    }

    private fun extractPayout(text: String): Double? {
        // Padrão flexível: "R$ 11,47", "R$11.47", "R$ 10,00", "$ 10.00"
        val regex = Pattern.compile("(?:R\\$|r\\$|\\$)\\s*(\\d+[.,]\\d{2})")
        val matcher = regex.matcher(text)
        
        if (matcher.find()) {
            val valStr = matcher.group(1)?.replace(',', '.')
            return valStr?.toDoubleOrNull()
        }

        // Regex secundário para números perdidos sem o R$, passeando por contextos de "valor", "recebido", etc.
        val fallbackRegex = Pattern.compile("(?:valor|recebido|pago|tarifa|total)\\s*[:=]?\\s*(?:R\\$)?\\s*(\\d+[.,]\\d{2})", Pattern.CASE_INSENSITIVE)
        val fallbackMatcher = fallbackRegex.matcher(text)
        if (fallbackMatcher.find()) {
            val valStr = fallbackMatcher.group(1)?.replace(',', '.')
            return valStr?.toDoubleOrNull()
        }

        return null
    }

    /**
     * Unlike the payout parser, this keeps the last positive match. In "coleta 2,1 km ... total
     * 7,5 km" the result is 7.5, and zero values are skipped.
     */
    private fun extractDistance(text: String): Double? {
        // Padrão flexível: "7.5 km", "13,7 km", "10.2 KM"
        val regex = Pattern.compile("(\\d+[.,]?\\d*)\\s*(?:km|KM|Km)\\b")
        val matcher = regex.matcher(text)
        
        var result: Double? = null
        while (matcher.find()) {
            val valStr = matcher.group(1)?.replace(',', '.')
            val parsed = valStr?.toDoubleOrNull()
            if (parsed != null && parsed > 0.0) {
                result = parsed
            }
        }
        return result
    }

    /**
     * The first keyword-prefixed distance is taken. Example: "Coleta: 4,5 km" gives 4.5, which
     * exceeds the 4.0 limit used by the rejection rule.
     */
    private fun extractPickupDistance(text: String): Double? {
        val regex = Pattern.compile("(?:coleta|ate o restaurante|buscar)\\s*[:=]?\\s*(\\d+[.,]?\\d*)\\s*(?:km|KM|Km)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(text)
        if (matcher.find()) {
            val valStr = matcher.group(1)?.replace(',', '.')
            return valStr?.toDoubleOrNull()
        }
        return null
    }

    /**
     * Patterns passed in must define capture group 1; matching ignores case, and only the first
     * match is used.
     */
    private fun extractRegex(text: String, regexPattern: String): String? {
        val regex = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(text)
        return if (matcher.find()) {
            matcher.group(1)?.trim()
        } else null
    }

    /**
     * Extrai o nome bruto do restaurante da string da notificação de forma determinística e resiliente (Regex).
     */
    fun extractRestaurant(text: String): String? {
        // The capture is greedy over 3 to 35 name-like characters, so following words on the same
        // line can be absorbed. Example: "Restaurante: Sabor Caseiro" gives "Sabor Caseiro".
        val regex = Pattern.compile(
            "(?:coleta|restaurante|estabelecimento|loja|buscar em)\\s*[:=-]?\\s*([A-Za-z0-9À-ÿ\\s'-]{3,35})",
            Pattern.CASE_INSENSITIVE
        )
        val matcher = regex.matcher(text)
        return if (matcher.find()) {
            matcher.group(1)?.trim()
        } else null
    }

    /**
     * Extrai o nome da rua/endereço bruto de coleta.
     */
    fun extractPickupAddress(text: String): String? {
        // The first keyword followed by whitespace starts a 5 to 40 character capture that may
        // include commas, periods and hyphens, so the text after a street prefix is kept as one
        // string.
        val regex = Pattern.compile(
            "(?:em|na|no|rua|av\\.?|alameda)\\s+([A-Za-z0-9À-ÿ\\s,.-]{5,40})",
            Pattern.CASE_INSENSITIVE
        )
        val matcher = regex.matcher(text)
        return if (matcher.find()) {
            matcher.group(1)?.trim()
        } else null
    }

    private fun formatCurrency(value: Double): String {
        // Always two decimals with a comma separator, so 2.4 becomes "2,40".
        return String.format(Locale.GERMAN, "%.2f", value)
    }

    private fun buildErrorResponse(msg: String): JarvisResponse {
        // The status is not SUCCESS, so processAndVoice and processInputWithTraffic both skip
        // their extra work for these responses.
        return JarvisResponse(
            type = "SYSTEM_ERROR",
            status = "INVALID_DATA",
            errorMessage = msg,
            rideData = null
        )
    }

    // ==========================================
    // MODELOS DE DADOS DO JARVIS (KOTLIN DATA CLASSES & GSON)
    // ==========================================

    data class JarvisResponse(
        @SerializedName("type") val type: String,
        @SerializedName("status") val status: String,
        @SerializedName("error_message") val errorMessage: String?,
        @SerializedName("ride_data") val rideData: JarvisRideData?,
        @SerializedName("referral_data") val referralData: JarvisReferralData? = null
    )

    /**
     * trafficAdjustedScore stays null unless processInputWithTraffic produced the response.
     */
    data class JarvisRideData(
        @SerializedName("platform") val platform: String,
        @SerializedName("financials") val financials: JarvisFinancials,
        @SerializedName("decision") val decision: JarvisDecision,
        @SerializedName("voice_alert") val voiceAlert: JarvisVoiceAlert,
        @SerializedName("viral_group_card") val viralGroupCard: JarvisViralGroupCard?,
        @SerializedName("traffic_adjusted_score") val trafficAdjustedScore: JarvisAdjustedOfferScore? = null
    )

    /**
     * ratePerKm and estimatedHourlyRateBrl are already rounded to cents; the time is whole
     * minutes, at least 8.
     */
    data class JarvisFinancials(
        @SerializedName("payout_brl") val payoutBrl: Double,
        @SerializedName("total_distance_km") val totalDistanceKm: Double,
        @SerializedName("rate_per_km") val ratePerKm: Double,
        @SerializedName("estimated_time_minutes") val estimatedTimeMinutes: Int,
        @SerializedName("estimated_hourly_rate_brl") val estimatedHourlyRateBrl: Double
    )

    data class JarvisDecision(
        @SerializedName("action") val action: String, // ACCEPT, REJECT, BATCH
        @SerializedName("score_0_to_100") val score: Int,
        @SerializedName("reason") val reason: String
    ) {
        /**
         * This property has no backing field, so Gson, which serializes fields, emits the value
         * only once under score_0_to_100 through the score field; the getter just exposes the same
         * value to Kotlin callers under the JSON key's name.
         */
        val score_0_to_100: Int
            get() = score
    }

    data class JarvisVoiceAlert(
        @SerializedName("style_used") val styleUsed: String,
        @SerializedName("text") val text: String
    )

    data class JarvisViralGroupCard(
        @SerializedName("headline") val headline: String,
        @SerializedName("share_text_whatsapp") val shareTextWhatsapp: String
    )

    /**
     * processReferralEvent always sets confirmedReferrals within 0..5 and targetReferrals to 5,
     * and isAnnualVipUnlocked is true exactly when the count reaches 5.
     */
    data class JarvisReferralData(
        @SerializedName("user_name") val userName: String,
        @SerializedName("confirmed_referrals") val confirmedReferrals: Int,
        @SerializedName("target_referrals") val targetReferrals: Int = 5,
        @SerializedName("progress_bar") val progressBar: String,
        @SerializedName("is_annual_vip_unlocked") val isAnnualVipUnlocked: Boolean,
        @SerializedName("message_text") val messageText: String
    )
}
