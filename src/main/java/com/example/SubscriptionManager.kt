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
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
    @get:JvmName("storedAuthToken")
    var authToken: String? = null
        private set

    fun getAuthToken(): String? = authToken

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadSavedState()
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

    // ── Plano, teste grátis e token (as verificações com o servidor ficam nos arquivos ao lado) ──

    var customerId: String? = null
        private set

    fun ensurePrefs(context: Context) {
        if (!::prefs.isInitialized) initialize(context)
    }

    fun setAuthToken(token: String) {
        authToken = token.trim()
        if (::prefs.isInitialized) prefs.edit().putString("sub_auth_token", authToken).apply()
    }

    /** Identificador do aparelho enviado ao servidor: o mesmo em cada chamada deste aparelho. */
    fun getStableDeviceFingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}|${Build.BOARD}|${Build.FINGERPRINT}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /** "yyyy-MM-dd HH:mm:ss" ou ISO com 'T'; uma data ausente ou ilegível dá 0 (sem validade). */
    fun parseExpiryToMs(expiresAt: String?): Long {
        val text = expiresAt?.trim()?.replace('T', ' ').orEmpty()
        if (text.isBlank()) return 0L
        return listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd").firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).parse(text)?.time }.getOrNull()
        } ?: 0L
    }

    /** Marca o teste grátis como usado neste aparelho; expiryMs no passado o deixa encerrado. */
    fun markTrialUsed(expiryMs: Long) {
        prefs.edit()
            .putBoolean("sub_trial_blocked", true)
            .putLong("sub_trial_expiry_ms", expiryMs)
            .apply()
        loadSavedState()
    }

    fun onTrialStartedMain() {
        loadSavedState()
        Log.i(TAG, "🎁 Teste grátis ativo até ${subscriptionState.value.expiryDateFormatted}")
    }

    fun onTrialAlreadyUsedMain() {
        loadSavedState()
        Log.w(TAG, "Teste grátis recusado: já utilizado neste aparelho ou conta.")
    }

    fun onTrialBlockedMain() {
        loadSavedState()
        Log.w(TAG, "Teste grátis bloqueado pelo servidor (HTTP 403).")
    }

    fun activateWeeklySubscription() = activatePaidTier(SubscriptionTier.PRO_WEEKLY, 7)

    fun activateMonthlySubscription() = activatePaidTier(SubscriptionTier.PRO_MONTHLY, 30)

    fun activateAnnualSubscription() = activatePaidTier(SubscriptionTier.PRO_ANNUAL, 365)

    fun activateProSubscription(annual: Boolean) =
        if (annual) activateAnnualSubscription() else activateMonthlySubscription()

    /** Chamado só depois de um pagamento confirmado: grava o plano pelo período pago. */
    private fun activatePaidTier(tier: SubscriptionTier, days: Int) {
        prefs.edit()
            .putString("sub_tier", tier.name)
            .putLong("sub_expiry_ms", System.currentTimeMillis() + days * DAY_MS)
            .apply()
        loadSavedState()
    }

    fun resetToFree() {
        prefs.edit()
            .putString("sub_tier", SubscriptionTier.FREE.name)
            .remove("sub_expiry_ms")
            .remove("sub_auth_token")
            .remove("sub_server_signature")
            .apply()
        loadSavedState()
    }

    fun isSubscriptionActive(context: Context): Boolean {
        ensurePrefs(context)
        loadSavedState()
        return subscriptionState.value.isActive
    }

    suspend fun verifySubscriptionWithServer(context: Context?): Boolean =
        if (context == null) subscriptionState.value.isActive else com.example.verifySubscriptionWithServer(context)

    /**
     * Rebuilds the state from the preferences: a paid tier counts only until its expiry and the
     * trial only until the trial's expiry; anything else is the free plan.
     */
    fun loadSavedState() {
        val now = System.currentTimeMillis()
        authToken = prefs.getString("sub_auth_token", null)
        customerId = prefs.getString("sub_customer_id", null)
        val storedTier = runCatching { SubscriptionTier.valueOf(prefs.getString("sub_tier", null) ?: "FREE") }
            .getOrDefault(SubscriptionTier.FREE)
        val expiryMs = prefs.getLong("sub_expiry_ms", 0L)
        val trialExpiryMs = prefs.getLong("sub_trial_expiry_ms", 0L)
        val paidActive = storedTier.isPaid && expiryMs > now
        val trialActive = !paidActive && trialExpiryMs > now
        val isActive = paidActive || trialActive
        val tier = if (isActive) storedTier.takeIf { it.isPaid } ?: SubscriptionTier.PRO_MONTHLY else SubscriptionTier.FREE
        val untilMs = if (paidActive) expiryMs else trialExpiryMs
        val date = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(untilMs))
        _subscriptionState.value = _subscriptionState.value.copy(
            tier = tier,
            isActive = isActive,
            isTrialActive = trialActive,
            trialDaysRemaining = if (trialActive) ((trialExpiryMs - now + DAY_MS - 1) / DAY_MS).toInt() else 0,
            expiryDateFormatted = if (isActive) "Válido até $date" else "Sem plano ativo",
            isVoiceEnabled = isActive,
            isAutoFilterBadRunsEnabled = isActive,
            isMultiStackEnabled = isActive,
            isBlitzVoiceAlertEnabled = isActive,
            isRecurrentPixActive = paidActive && tier == SubscriptionTier.PRO_WEEKLY,
            nextBillingCycle = if (paidActive) date else "",
            recurrentAmountFormatted = if (paidActive) "${tier.priceFormatted}${tier.billingCycle}" else ""
        )
    }

    private const val TAG = "SubscriptionManager"
    private const val DAY_MS = 24L * 60 * 60 * 1000
}
