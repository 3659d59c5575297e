/*
 * The radar's decision engine. evaluate judges one offer from its value, distance and app: it
 * accepts when the gain per km and the value both reach the engine's minimums, with a confidence
 * that grows with the margin, and says why in Portuguese. fetchPendingStacks reads the offer
 * stacks the app's server holds for the rider (GET /api/offers/pending at the server setting).
 */
package com.example

import android.util.Log
import com.example.network.NetworkModule
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

object RadarDecisionEngine {
    private const val TAG = "RadarDecisionEngine"
    const val MIN_GAIN_PER_KM = 2.0
    const val MIN_OFFER_VALUE = 7.0

    /**
     * A distance of zero or less counts the whole value as the gain per km, as RadarOffer does.
     * Confidence is 0.6 at the minimum and reaches 0.99 at R$ 4/km past it either way.
     */
    fun evaluate(value: Double, distanceKm: Double, app: String): NeuralDecision {
        val gainPerKm = if (distanceKm > 0) value / distanceKm else value
        val margin = gainPerKm - MIN_GAIN_PER_KM
        val confidence = (0.6 + kotlin.math.abs(margin) / 10.0).coerceAtMost(0.99)
        val figures = "$app: ${brl(value)} em ${String.format(Locale("pt", "BR"), "%.1f", distanceKm)} km (${brl(gainPerKm)}/km)"
        return when {
            value < MIN_OFFER_VALUE ->
                NeuralDecision(RadarDecision.DECLINE, "$figures. Valor abaixo do mínimo de ${brl(MIN_OFFER_VALUE)}.", confidence)
            margin < 0 ->
                NeuralDecision(RadarDecision.DECLINE, "$figures. Abaixo do mínimo de ${brl(MIN_GAIN_PER_KM)}/km.", confidence)
            else ->
                NeuralDecision(RadarDecision.ACCEPT, "$figures. Acima do mínimo de ${brl(MIN_GAIN_PER_KM)}/km.", confidence)
        }
    }

    /**
     * The stacks the server has queued and nobody has decided yet, oldest first. An unset or
     * unreachable server, or an answer that is not a success, gives an empty list.
     */
    suspend fun fetchPendingStacks(): List<JSONObject> = withContext(Dispatchers.IO) {
        val url = RadarBackendSyncManager.syncState.value.serverUrl.toHttpUrlOrNull()?.resolve("/api/offers/pending")
            ?: return@withContext emptyList()
        try {
            NetworkModule.okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                val body = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                if (!response.isSuccessful || !body.optBoolean("success")) return@withContext emptyList()
                val stacks = body.optJSONArray("stacks") ?: return@withContext emptyList()
                (0 until stacks.length()).mapNotNull { stacks.optJSONObject(it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao buscar ofertas pendentes: ${e.message}")
            emptyList()
        }
    }

    private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)
}
