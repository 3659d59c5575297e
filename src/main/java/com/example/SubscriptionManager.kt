/*
 * Holds the rider's plan state for the app: its preferences file, the current SubscriptionState
 * that screens and the scan quota read, and the user's auth token that NetworkModule sends as
 * Bearer on every path that is not an admin path. The plan checks themselves live in the server
 * calls beside this file. registerOfferScan counts the day's offer scans (dailyScansUsed) in the
 * preferences and holds the free tier's daily quota.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SubscriptionManager {
    const val PREFS_NAME = "radar_subscription_prefs"
    private const val KEY_SCAN_DAY = "daily_scan_day"
    private const val KEY_SCANS_USED = "daily_scans_used"

    lateinit var prefs: SharedPreferences

    private val _subscriptionState = MutableStateFlow(SubscriptionState())
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    @Volatile
    private var authToken: String? = null

    fun getAuthToken(): String? = authToken

    fun setAuthToken(token: String?) {
        authToken = token
    }

    /**
     * The plan already loaded stands until the server's token check (VerifySubscriptionWithServer)
     * joins the build.
     */
    suspend fun verifySubscriptionWithServer(context: Context?): Boolean =
        subscriptionState.value.isActive

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Counts one offer scan for today and returns true, or returns false and counts nothing when
     * the state's quota is spent (canScanNewOffers). A count kept on another day starts again at 0.
     */
    @Synchronized
    fun registerOfferScan(): Boolean {
        val today = StartupShiftStorage.todayKey()
        val usedToday = if (prefs.getString(KEY_SCAN_DAY, "") == today) prefs.getInt(KEY_SCANS_USED, 0) else 0
        val state = _subscriptionState.value.copy(dailyScansUsed = usedToday)
        _subscriptionState.value = state
        if (!state.canScanNewOffers) return false
        prefs.edit().putString(KEY_SCAN_DAY, today).putInt(KEY_SCANS_USED, usedToday + 1).apply()
        _subscriptionState.value = state.copy(dailyScansUsed = usedToday + 1)
        return true
    }
}
