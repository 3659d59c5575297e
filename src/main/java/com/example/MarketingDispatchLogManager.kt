/*
 * Keeps a newest-first, in-memory list of marketing notification dispatch records that Compose can
 * observe, and mirrors it to SharedPreferences as one JSON array string. initialize loads the
 * stored array once per process, falling back to three built-in entries when nothing usable is
 * found. recordDispatch and clearLogs then change the list and the stored copy together.
 * formatLogToJson and parseLogFromJson are the two halves of the storage format, so a field added
 * to one must be added to the other. recordDispatch initializes on its own if needed, but
 * clearLogs does not.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MarketingDispatchLogManager {
    private const val PREFS_NAME = "jarvis_marketing_dispatch_logs_prefs"
    private const val KEY_LOGS_JSON = "key_marketing_dispatch_logs_json"
    /**
     * Upper bound on kept entries; recordDispatch trims anything past index 59, dropping the
     * oldest.
     */
    private const val MAX_LOGS = 60

    /**
     * A snapshot list, so composables reading it recompose whenever entries are added, trimmed or
     * cleared; index 0 holds the most recent entry.
     */
    val logs: SnapshotStateList<MarketingDispatchLog> = mutableStateListOf<MarketingDispatchLog>()
    /**
     * Never reset, so clearLogs followed by initialize leaves the list empty rather than reseeding
     * within the same process.
     */
    private var isInitialized = false

    fun initialize(context: Context) {
        if (isInitialized) return
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedJson = prefs.getString(KEY_LOGS_JSON, null)

        logs.clear()
        if (!storedJson.isNullOrEmpty()) {
            try {
                val jsonArray = JSONArray(storedJson)
                for (i in 0 until jsonArray.length()) {
                    val logObj = jsonArray.getJSONObject(i)
                    logs.add(parseLogFromJson(logObj))
                }
            } catch (e: Exception) {
                // A malformed array or entry stops parsing at that point; entries already added
                // are kept, and if none were, the built-in entries below fill the list.
                e.printStackTrace()
            }
        }

        // If nothing was stored, seed the list with demonstration logs
        if (logs.isEmpty()) {
            loadInitialDemoLogs(context)
        }

        isInitialized = true
    }

    private fun loadInitialDemoLogs(context: Context) {
        val currentTime = System.currentTimeMillis()
        // Minute precision, whereas recordDispatch formats with seconds, so seeded and recorded
        // entries show timestamps of different lengths.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))

        // Historical logs
        val historicalLog1 = MarketingDispatchLog(
            id = UUID.randomUUID().toString(),
            timestampMillis = currentTime - (2 * 3600 * 1000L),
            timestampFormatted = sdf.format(Date(currentTime - (2 * 3600 * 1000L))),
            scenarioName = "Super Sexta",
            profitBrl = 310.0,
            distanceKm = 48.0,
            ratePerKm = 6.458333333333333,
            fuelSavedBrl = 45.6,
            notificationTitle = "⛽ Jarvis: R$ 6,46/km batido hoje! (Lucro: R$ 310,00)",
            notificationBody = "🔥 Telemetria de Hoje: Você rodou 48.0 km com lucro líquido de R$ 310,00 (R$ 6,46/km)! Economia estimada em combustível: R$ 45,60 descartando corridas sem margem.",
            deliveryStatus = "Entregue (Heads-Up)",
            isSuccess = true
        )

        // Placed 25 hours back; ratePerKm is 180.0 / 38.0 ≈ 4.7368, which the title rounds to
        // 4,74.
        val historicalLog2 = MarketingDispatchLog(
            id = UUID.randomUUID().toString(),
            timestampMillis = currentTime - (25 * 3600 * 1000L),
            timestampFormatted = sdf.format(Date(currentTime - (25 * 3600 * 1000L))),
            scenarioName = "Padrão",
            profitBrl = 180.0,
            distanceKm = 38.0,
            ratePerKm = 4.7368421052631575,
            fuelSavedBrl = 36.1,
            notificationTitle = "⛽ Jarvis: R$ 4,74/km batido hoje! (Lucro: R$ 180,00)",
            notificationBody = "🔥 Telemetria de Hoje: Você rodou 38.0 km com lucro líquido de R$ 180,00 (R$ 4,74/km)! Economia estimada em combustível: R$ 36,10.",
            deliveryStatus = "Entregue (Heads-Up)",
            isSuccess = true
        )

        val historicalLog3 = MarketingDispatchLog(
            id = UUID.randomUUID().toString(),
            timestampMillis = currentTime - (50 * 3600 * 1000L),
            timestampFormatted = sdf.format(Date(currentTime - (50 * 3600 * 1000L))),
            scenarioName = "Chuva Alta Demanda",
            profitBrl = 440.0,
            distanceKm = 58.0,
            ratePerKm = 7.586206896551724,
            fuelSavedBrl = 55.1,
            notificationTitle = "⛽ Jarvis: R$ 7,59/km batido hoje! (Lucro: R$ 440,00)",
            notificationBody = "🔥 Telemetria de Hoje: Você rodou 58.0 km com lucro líquido de R$ 440,00 (R$ 7,59/km)! Economia estimada em combustível: R$ 55,10.",
            deliveryStatus = "Entregue (Push FCM)",
            isSuccess = true
        )

        // Added as 2, 25 and 50 hours ago, matching the newest-first order that recordDispatch
        // keeps.
        logs.addAll(listOf(historicalLog1, historicalLog2, historicalLog3))
        // Persisting them means the next launch reads these entries back instead of building new
        // ones with fresh ids and times.
        saveLogsToPrefs(context)
    }

    /**
     * Builds a log stamped with the current time, puts it at the top, trims to MAX_LOGS and
     * persists the whole list; the returned object is the same instance held in logs. ratePerKm is
     * stored as given, not derived from profit and distance.
     */
    fun recordDispatch(
        context: Context,
        scenarioName: String,
        profitBrl: Double,
        distanceKm: Double,
        ratePerKm: Double,
        fuelSavedBrl: Double,
        notificationTitle: String,
        notificationBody: String,
        deliveryStatus: String = "Entregue (Heads-Up)",
        isSuccess: Boolean = true
    ): MarketingDispatchLog {
        if (!isInitialized) initialize(context)

        val currentTime = System.currentTimeMillis()
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
        val newLog = MarketingDispatchLog(
            id = UUID.randomUUID().toString(),
            timestampMillis = currentTime,
            timestampFormatted = sdf.format(Date(currentTime)),
            scenarioName = scenarioName,
            profitBrl = profitBrl,
            distanceKm = distanceKm,
            ratePerKm = ratePerKm,
            fuelSavedBrl = fuelSavedBrl,
            notificationTitle = notificationTitle,
            notificationBody = notificationBody,
            deliveryStatus = deliveryStatus,
            isSuccess = isSuccess
        )

        // Add to beginning of list so it's at the top
        logs.add(0, newLog)

        // Limit list length
        if (logs.size > MAX_LOGS) {
            // removeRange's end is exclusive: with 61 entries this removes only index 60, the
            // oldest.
            logs.removeRange(MAX_LOGS, logs.size)
        }

        saveLogsToPrefs(context)
        return newLog
    }

    /**
     * Empties memory and removes the stored key, so the next process start finds nothing and seeds
     * the built-in entries again.
     */
    fun clearLogs(context: Context) {
        logs.clear()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_LOGS_JSON).apply()
    }

    /**
     * Rewrites the entire array on every change rather than appending, so the stored copy matches
     * the list in full; apply writes it asynchronously.
     */
    private fun saveLogsToPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        for (log in logs) {
            jsonArray.put(formatLogToJson(log))
        }
        prefs.edit().putString(KEY_LOGS_JSON, jsonArray.toString()).apply()
    }

    private fun formatLogToJson(log: MarketingDispatchLog): JSONObject {
        val obj = JSONObject()
        obj.put("id", log.id)
        obj.put("timestampMillis", log.timestampMillis)
        obj.put("timestampFormatted", log.timestampFormatted)
        obj.put("scenarioName", log.scenarioName)
        obj.put("profitBrl", log.profitBrl)
        obj.put("distanceKm", log.distanceKm)
        obj.put("ratePerKm", log.ratePerKm)
        obj.put("fuelSavedBrl", log.fuelSavedBrl)
        obj.put("notificationTitle", log.notificationTitle)
        obj.put("notificationBody", log.notificationBody)
        obj.put("deliveryStatus", log.deliveryStatus)
        obj.put("isSuccess", log.isSuccess)
        obj.put("channelId", log.channelId)
        return obj
    }

    /**
     * Every field falls back to a default when absent, so partial entries still load; a missing id
     * gets a fresh random one and a missing timestampMillis becomes the load time, so such entries
     * change on each launch until the list is saved again.
     */
    private fun parseLogFromJson(obj: JSONObject): MarketingDispatchLog {
        return MarketingDispatchLog(
            id = obj.optString("id", UUID.randomUUID().toString()),
            timestampMillis = obj.optLong("timestampMillis", System.currentTimeMillis()),
            timestampFormatted = obj.optString("timestampFormatted", ""),
            scenarioName = obj.optString("scenarioName", "Personalizado"),
            profitBrl = obj.optDouble("profitBrl", 0.0),
            distanceKm = obj.optDouble("distanceKm", 0.0),
            ratePerKm = obj.optDouble("ratePerKm", 0.0),
            fuelSavedBrl = obj.optDouble("fuelSavedBrl", 0.0),
            notificationTitle = obj.optString("notificationTitle", ""),
            notificationBody = obj.optString("notificationBody", ""),
            deliveryStatus = obj.optString("deliveryStatus", "Entregue (Heads-Up)"),
            isSuccess = obj.optBoolean("isSuccess", true),
            channelId = obj.optString("channelId", "jarvis_simulated_marketing_channel")
        )
    }
}
