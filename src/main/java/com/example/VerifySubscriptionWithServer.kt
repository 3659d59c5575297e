/*
 * Checks the stored subscription token with the server and writes the server's verdict into
 * SubscriptionManager's preferences, then reloads the in-memory state from them. Preferences are
 * initialized if needed, and trial status is synced before the token is read. With no token, or on
 * HTTP or network failure, the result is whatever subscription state is already loaded.
 */
package com.example

import android.content.Context
import android.util.Log
import com.example.network.NetworkModule
import com.example.network.TokenVerifyRequest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifySubscriptionWithServer(context: Context): Boolean {
    if (runCatching { SubscriptionManager.prefs }.isFailure) {
        SubscriptionManager.initialize(context)
    }
    SubscriptionManager.syncTrialStatusWithServer(context)

    val token = SubscriptionManager.authToken?.trim()
    val customerId = SubscriptionManager.customerId

    // A missing or blank token skips the network call entirely and reports the cached state.
    if (token.isNullOrBlank()) {
        return SubscriptionManager.subscriptionState.value.isActive
    }

    val apiService = NetworkModule.provideApiService()

    try {
        val request = TokenVerifyRequest(
            token,
            SubscriptionManager.getStableDeviceFingerprint(context)
        )

        val response = apiService.verifySubscriptionToken(request)
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.isValid && body.isActive) {
                // A null plan type defaults to weekly. For example, "plano_anual_vip" uppercases
                // to PLANO_ANUAL_VIP and maps to PRO_ANNUAL, while an unlisted value such as
                // "BASIC" falls to PRO_WEEKLY.
                val planTypeStr = body.planType?.uppercase(Locale.ROOT) ?: SubscriptionTier.PRO_WEEKLY.name
                
                val tier = when (planTypeStr) {
                    "PRO_MONTHLY", "PLANO_MENSAL" -> SubscriptionTier.PRO_MONTHLY
                    "PRO_ANNUAL", "PLANO_ANUAL_VIP" -> SubscriptionTier.PRO_ANNUAL
                    else -> SubscriptionTier.PRO_WEEKLY
                }

                val expiryMs = SubscriptionManager.parseExpiryToMs(body.expiresAt)

                val prefs = SubscriptionManager.prefs ?: throw kotlin.UninitializedPropertyAccessException("prefs")
                // The server's token and customer id replace the local ones only when present. A
                // missing signature is stored as an empty string.
                prefs.edit()
                    .putString("sub_tier", tier.name)
                    .putLong("sub_expiry_ms", expiryMs)
                    .putString("sub_auth_token", body.authToken ?: token)
                    .putString("sub_customer_id", body.customerId ?: customerId)
                    .putString("sub_server_signature", body.serverSignature ?: "")
                    .apply()

                // State is reloaded on the main dispatcher only after the edits are applied, so
                // the reload sees the new values.
                withContext(Dispatchers.Main) {
                    SubscriptionManager.loadSavedState()
                }
                Log.i("SubscriptionManager", "✅ Assinatura validada com sucesso pelo servidor: ${tier.title}")
                return true
            } else {
                Log.w("SubscriptionManager", "⚠️ Servidor informou licença inativa/expirada: ${body.status}")
                val prefs = SubscriptionManager.prefs ?: throw kotlin.UninitializedPropertyAccessException("prefs")
                // Only the expiry, token and signature are cleared, so the stored tier and
                // customer id survive a rejection.
                prefs.edit()
                    .remove("sub_expiry_ms")
                    .remove("sub_auth_token")
                    .remove("sub_server_signature")
                    .apply()

                withContext(Dispatchers.Main) {
                    SubscriptionManager.loadSavedState()
                }
            }
        } else {
            Log.e("SubscriptionManager", "Falha HTTP ao validar licença com o servidor: ${response.code()}")
        }
    } catch (e: Exception) {
        Log.e("SubscriptionManager", "Erro de rede ao validar licença com servidor: ${e.message}")
    }

    // Reached after a rejection, an HTTP error or an exception, and it reflects any reload done
    // above.
    return SubscriptionManager.subscriptionState.value.isActive
}
