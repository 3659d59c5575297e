/*
 * Resolves, stores and opens the checkout URL for each plan. initialize loads the four URLs from
 * private shared preferences and passes each through migrateLegacyUrl, so blank values or values
 * with the old address prefix fall back to the defaults. updateCheckoutUrl changes one URL in
 * memory and on disk. getCheckoutUrl maps a plan id to a URL, replacing default or old-prefix URLs
 * with the synced server base when one is known, and openCheckout sends that URL to a browser. The
 * four URL properties are shared state and hold the defaults until initialize runs.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object AsaasCheckoutManager {
    private const val PREFS_NAME = "jarvis_asaas_checkout_prefs"
    private const val KEY_CHECKOUT_WEEKLY = "key_checkout_weekly"
    private const val KEY_CHECKOUT_MONTHLY = "key_checkout_monthly"
    private const val KEY_CHECKOUT_ANNUAL = "key_checkout_annual"
    private const val KEY_CHECKOUT_GENERAL = "key_checkout_general"

    // Configurable telas de checkout.
    const val DEFAULT_URL_WEEKLY = "https://app.example/#planos"
    const val DEFAULT_URL_MONTHLY = "https://app.example/#planos"
    const val DEFAULT_URL_ANNUAL = "https://app.example/#planos"
    const val DEFAULT_URL_GENERAL = "https://app.example/"

    /**
     * Trims the stored value and returns fallback when it is null, blank, or starts with the same
     * plain-http address prefix that getCheckoutUrl redirects; otherwise it returns the trimmed
     * URL unchanged.
     */
    private fun migrateLegacyUrl(raw: String?, fallback: String): String {
        val url = raw?.trim().orEmpty()
        return if (url.isBlank() || url.startsWith("http://203.0.113.73")) {
            fallback
        } else {
            url
        }
    }

    var urlWeekly = DEFAULT_URL_WEEKLY
        private set
    var urlMonthly = DEFAULT_URL_MONTHLY
        private set
    var urlAnnual = DEFAULT_URL_ANNUAL
        private set
    var urlGeneral = DEFAULT_URL_GENERAL
        private set

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        urlWeekly = migrateLegacyUrl(prefs.getString(KEY_CHECKOUT_WEEKLY, DEFAULT_URL_WEEKLY), DEFAULT_URL_WEEKLY)
        urlMonthly = migrateLegacyUrl(prefs.getString(KEY_CHECKOUT_MONTHLY, DEFAULT_URL_MONTHLY), DEFAULT_URL_MONTHLY)
        urlAnnual = migrateLegacyUrl(prefs.getString(KEY_CHECKOUT_ANNUAL, DEFAULT_URL_ANNUAL), DEFAULT_URL_ANNUAL)
        urlGeneral = migrateLegacyUrl(prefs.getString(KEY_CHECKOUT_GENERAL, DEFAULT_URL_GENERAL), DEFAULT_URL_GENERAL)
    }

    fun getCheckoutUrl(planId: String): String {
        // Matching ignores case, and any unknown id, including "general", falls to urlGeneral; for
        // example "PRO_MONTHLY" selects urlMonthly.
        val configuredUrl = when (planId.lowercase()) {
            "weekly", "semanal", "pro_weekly" -> urlWeekly
            "monthly", "mensal", "pro_monthly" -> urlMonthly
            "annual", "anual", "pro_annual" -> urlAnnual
            else -> urlGeneral
        }
        // Se apontar para a VPS antiga ou para o domínio padrão, usa a URL dinâmica do servidor
        if (configuredUrl.startsWith("http://203.0.113.73") || 
            configuredUrl.startsWith("https://app.example")) {
            val dynamicBase = RadarBackendSyncManager.syncState.value.serverUrl.trim().trimEnd('/')
            if (dynamicBase.isNotBlank()) {
                // Only the exact, case-sensitive id "general" gets the root route; every other id,
                // unknown ones included, gets "/#planos".
                val route = if (planId == "general") "/" else "/#planos"
                return "$dynamicBase$route"
            }
        }
        // Reached when the URL is custom, or when no server base has been synced yet.
        return configuredUrl
    }

    /**
     * Sets the in-memory value at once and persists it asynchronously through apply. newUrl is
     * stored as given, with no trimming, and is only cleaned by migrateLegacyUrl on the next
     * initialize.
     */
    fun updateCheckoutUrl(context: Context, planId: String, newUrl: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        when (planId.lowercase()) {
            "weekly", "semanal" -> {
                urlWeekly = newUrl
                editor.putString(KEY_CHECKOUT_WEEKLY, newUrl)
            }
            "monthly", "mensal" -> {
                urlMonthly = newUrl
                editor.putString(KEY_CHECKOUT_MONTHLY, newUrl)
            }
            "annual", "anual" -> {
                urlAnnual = newUrl
                editor.putString(KEY_CHECKOUT_ANNUAL, newUrl)
            }
            else -> {
                urlGeneral = newUrl
                editor.putString(KEY_CHECKOUT_GENERAL, newUrl)
            }
        }
        editor.apply()
    }

    /**
     * Returns true once the view intent has started and false if any exception is thrown, for
     * example when no app can handle the URL. Either way the user sees a toast.
     * FLAG_ACTIVITY_NEW_TASK lets the call start from a non-activity context.
     */
    fun openCheckout(context: Context, planId: String = "general", planTitle: String = "Jarvis Pro"): Boolean {
        val targetUrl = getCheckoutUrl(planId)
        return try {
            // This is logged before the launch attempt, so the screen view is recorded even when
            // opening fails.
            FirebaseAnalyticsManager.logScreenView("AsaasCheckoutBrowser", planTitle)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Toast.makeText(context, "Abrindo Checkout Seguro Asaas...", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            Toast.makeText(context, "Não foi possível abrir o navegador. Copie o link: $targetUrl", Toast.LENGTH_LONG).show()
            false
        }
    }
}
