/*
 * The permanent audit log of offer decisions: each entry is one JSON line appended to a private
 * file of the app, so the log survives restarts and is never rewritten. A partial cancellation of a
 * stacked offer records what was dropped, what is left and why.
 */
package com.example

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

object OfferDecisionLogManager {
    private const val TAG = "OfferDecisionLog"
    const val LOG_FILE_NAME = "offer_decision_log.jsonl"

    fun logPartialCancellation(
        context: Context,
        offerId: String,
        appName: String,
        cancelledRestaurant: String,
        cancelledValue: Double,
        remainingValue: Double,
        remainingGainPerKm: Double,
        explanation: String
    ) {
        val entry = JSONObject()
            .put("type", "PARTIAL_CANCELLATION")
            .put("offerId", offerId)
            .put("appName", appName)
            .put("cancelledRestaurant", cancelledRestaurant)
            .put("cancelledValue", cancelledValue)
            .put("remainingValue", remainingValue)
            .put("remainingGainPerKm", remainingGainPerKm)
            .put("explanation", explanation)
            .put("timestamp", System.currentTimeMillis())
        synchronized(this) {
            File(context.filesDir, LOG_FILE_NAME).appendText(entry.toString() + "\n")
        }
        Log.i(TAG, "Cancelamento parcial registrado: $offerId ($cancelledRestaurant)")
    }
}
