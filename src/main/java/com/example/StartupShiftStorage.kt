/*
 * Keeps one day's shift totals and a capped, newest-first history of accepted trips in private
 * SharedPreferences, and discards them when the stored date key differs from today's.
 * loadTodayShift is the read path, and on a date change it persists a zeroed shift.
 * recordAcceptedTrip reloads through it, adds an offer and saves. Every write except the same-day
 * online-seconds update goes through saveShift, using apply.
 */
package com.example

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object StartupShiftStorage {
    private const val PREFS_NAME = "radar_startup_turn_prefs"
    private const val KEY_DATE = "shift_date"
    private const val KEY_EARNINGS = "shift_earnings_brl"
    private const val KEY_TRIPS = "shift_trips_count"
    private const val KEY_DISTANCE = "shift_distance_km"
    private const val KEY_ONLINE_SECONDS = "shift_online_seconds"
    private const val KEY_HISTORY_JSON = "shift_history_json"
    private const val MAX_HISTORY_ITEMS = 50

    /**
     * Locale.US keeps the digits and pattern fixed on any device, so the key compares reliably
     * with the stored one.
     */
    fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun loadTodayShift(context: Context): StartupShiftData {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = todayKey()
        val storedDate = prefs.getString(KEY_DATE, "") ?: ""
        // A missing key reads as an empty string, which never matches today's key, so a first
        // launch takes the same path as a day rollover.
        if (storedDate != today) {
            val fresh = StartupShiftData(dateKey = today)
            saveShift(context, fresh)
            return fresh
        }
        // Values are clamped to non-negative on read; a missing long defaults to 0L, whose bits
        // decode to 0.0.
        return StartupShiftData(
            dateKey = today,
            earningsBrl = prefs.getLong(KEY_EARNINGS, 0L).let { java.lang.Double.longBitsToDouble(it) }.coerceAtLeast(0.0),
            tripsCount = prefs.getInt(KEY_TRIPS, 0).coerceAtLeast(0),
            distanceKm = java.lang.Double.longBitsToDouble(prefs.getLong(KEY_DISTANCE, 0L)).coerceAtLeast(0.0),
            onlineSeconds = prefs.getLong(KEY_ONLINE_SECONDS, 0L).coerceAtLeast(0L),
            history = parseHistory(prefs.getString(KEY_HISTORY_JSON, "[]") ?: "[]")
        )
    }

    fun recordAcceptedTrip(context: Context, offer: StartupOffer): StartupShiftData {
        // Loading first means a trip recorded after midnight starts a new zeroed day instead of
        // adding to yesterday's totals.
        val current = loadTodayShift(context)
        val timeLabel = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        // The distance label is formatted with a pt-BR locale, giving a comma decimal: 2.46 km
        // becomes "2,5 km".
        val historyItem = HistoryItem(
            app = offer.appName,
            color = offer.appColor,
            restaurant = offer.restaurant,
            amount = offer.payout,
            time = timeLabel,
            distance = String.format(Locale("pt", "BR"), "%.1f km", offer.distanceKm)
        )
        // Payout and distance are clamped at zero before adding, and the new item goes first so
        // take keeps the 50 most recent.
        val updated = current.copy(
            earningsBrl = current.earningsBrl + offer.payout.coerceAtLeast(0.0),
            tripsCount = current.tripsCount + 1,
            distanceKm = current.distanceKm + offer.distanceKm.coerceAtLeast(0.0),
            history = listOf(historyItem).plus(current.history).take(MAX_HISTORY_ITEMS)
        )
        saveShift(context, updated)
        return updated
    }

    /**
     * The argument is an absolute total that replaces the stored value; on a new day it starts a
     * zeroed shift holding only this total.
     */
    fun persistOnlineSeconds(context: Context, totalOnlineSeconds: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = todayKey()
        if (prefs.getString(KEY_DATE, "") != today) {
            saveShift(context, StartupShiftData(dateKey = today, onlineSeconds = totalOnlineSeconds))
            return
        }
        prefs.edit().putLong(KEY_ONLINE_SECONDS, totalOnlineSeconds.coerceAtLeast(0L)).apply()
    }

    fun resetTodayShift(context: Context): StartupShiftData {
        val fresh = StartupShiftData(dateKey = todayKey())
        saveShift(context, fresh)
        return fresh
    }

    /**
     * Leftover seconds are dropped: 3725 gives h = 1 and m = 125 / 60 = 2, so "1h 2m"; 300 gives
     * "5m", and negatives give "0m".
     */
    fun formatOnlineDuration(seconds: Long): String {
        val safe = seconds.coerceAtLeast(0L)
        val h = safe / 3600
        val m = (safe % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /**
     * All keys go through one editor, so they are written together; colors become ARGB ints for
     * JSON, and a blank dateKey falls back to today.
     */
    private fun saveShift(context: Context, data: StartupShiftData) {
        val array = JSONArray()
        data.history.take(MAX_HISTORY_ITEMS).forEach { item ->
            array.put(
                JSONObject().apply {
                    put("app", item.app)
                    put("colorArgb", item.color.toArgb())
                    put("restaurant", item.restaurant)
                    put("amount", item.amount)
                    put("time", item.time)
                    put("distance", item.distance)
                }
            )
        }
        // Doubles are stored as their long bit patterns, since SharedPreferences has no double type
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_DATE, data.dateKey.ifBlank { todayKey() })
            .putLong(KEY_EARNINGS, java.lang.Double.doubleToLongBits(data.earningsBrl))
            .putInt(KEY_TRIPS, data.tripsCount)
            .putLong(KEY_DISTANCE, java.lang.Double.doubleToLongBits(data.distanceKm))
            .putLong(KEY_ONLINE_SECONDS, data.onlineSeconds)
            .putString(KEY_HISTORY_JSON, array.toString())
            .apply()
    }

    /**
     * A malformed string yields an empty history, non-object entries are skipped, and missing
     * fields take placeholder defaults instead of dropping the entry.
     */
    private fun parseHistory(raw: String): List<HistoryItem> {
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        HistoryItem(
                            app = obj.optString("app", "App"),
                            color = Color(obj.optInt("colorArgb", Color(0xFF10B981).toArgb())),
                            restaurant = obj.optString("restaurant", "Entrega"),
                            amount = obj.optDouble("amount", 0.0),
                            time = obj.optString("time", "--:--"),
                            distance = obj.optString("distance", "0,0 km")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
