/*
 * Keeps the rider's daily earnings goal and a ledger of earnings per day (the last seven days) in
 * private SharedPreferences. Accepted trips add their gross value to today's entry and count one
 * delivery; a cancelled stack gives its value back through rollbackDeliveryEarnings, which also
 * takes the delivery off the count when the whole delivery is cancelled. The goal card reads
 * today's and this week's sums from here.
 */
package com.example

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class DailyGoalTrackerManager private constructor(private val appContext: Context) {
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The daily goal in reais, as the goal card last set it (250 until then). */
    val targetAmount: Double
        get() = prefs.getFloat(KEY_TARGET, 250f).toDouble()

    fun setTargetAmount(amount: Double) {
        prefs.edit().putFloat(KEY_TARGET, amount.toFloat()).apply()
    }

    fun recordDeliveryEarnings(grossValue: Double) {
        adjustToday(grossValue.coerceAtLeast(0.0), 1)
    }

    /** grossValue is the amount in reais, as the cancellation manager passes it. */
    fun rollbackDeliveryEarnings(grossValue: Double, isCompleted: Boolean) {
        adjustToday(-grossValue.coerceAtLeast(0.0), if (isCompleted) -1 else 0)
    }

    fun todayEarnings(): Double = ledger().optJSONObject(dayKey(0))?.optDouble("earnings", 0.0) ?: 0.0

    fun todayDeliveries(): Int = ledger().optJSONObject(dayKey(0))?.optInt("deliveries", 0) ?: 0

    /** Today and the six days before it. */
    fun weeklyEarnings(): Double {
        val ledger = ledger()
        return (0 until 7).sumOf { ledger.optJSONObject(dayKey(it))?.optDouble("earnings", 0.0) ?: 0.0 }
    }

    private fun adjustToday(amount: Double, deliveries: Int) {
        val ledger = ledger()
        val today = ledger.optJSONObject(dayKey(0)) ?: JSONObject()
        today.put("earnings", (today.optDouble("earnings", 0.0) + amount).coerceAtLeast(0.0))
        today.put("deliveries", (today.optInt("deliveries", 0) + deliveries).coerceAtLeast(0))
        // Only the days the weekly sum reads are kept.
        val week = (0 until 7).map { dayKey(it) }.toSet()
        val kept = JSONObject()
        ledger.keys().forEach { if (it in week) kept.put(it, ledger.get(it)) }
        kept.put(dayKey(0), today)
        prefs.edit().putString(KEY_LEDGER, kept.toString()).apply()
    }

    private fun ledger(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_LEDGER, "{}") ?: "{}") }.getOrDefault(JSONObject())

    private fun dayKey(daysAgo: Int): String {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)
    }

    companion object {
        private const val PREFS_NAME = "jarvis_daily_goal_tracker_prefs"
        private const val KEY_TARGET = "daily_target_brl"
        private const val KEY_LEDGER = "daily_earnings_ledger_json"

        @Volatile
        private var instance: DailyGoalTrackerManager? = null

        /** One tracker for the application; a new application (as each test has) gets its own. */
        fun getInstance(context: Context): DailyGoalTrackerManager =
            instance?.takeIf { it.appContext === context.applicationContext } ?: synchronized(this) {
                instance?.takeIf { it.appContext === context.applicationContext }
                    ?: DailyGoalTrackerManager(context.applicationContext).also { instance = it }
            }
    }
}
