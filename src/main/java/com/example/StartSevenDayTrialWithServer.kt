/*
 * Asks the backend to start a seven-day trial for this device fingerprint and the signed-in
 * Firebase user, then records the outcome in SubscriptionManager's preferences and notifies on the
 * main thread. ensurePrefs runs first because prefs is written later. A successful body either
 * activates the trial or marks it used; any other response becomes a message, and a 403 also marks
 * the trial used.
 */
package com.example

import android.content.Context
import com.example.network.NetworkModule
import com.example.network.TrialStartRequest
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Ativa o teste de 7 dias consultando o backend (anti-abuso por aparelho/conta).
 */
suspend fun SubscriptionManager.startSevenDayTrialWithServer(context: Context): Result<String> {
    SubscriptionManager.ensurePrefs(context)
    val deviceId = SubscriptionManager.getStableDeviceFingerprint(context)
    // Auth failures are swallowed, so the check still runs on the device fingerprint alone with
    // empty uid and email.
    val user = try {
        Firebase.auth.currentUser
    } catch (_: Exception) {
        null
    }
    val uid = user?.uid.orEmpty()
    val email = user?.email.orEmpty()

    return try {
        val response = NetworkModule.provideApiService().startFreeTrial(
            TrialStartRequest(deviceId = deviceId, uid = uid, email = email)
        )
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, used only when the server sends no
            // expiresAt.
            val durationMs = 7L * 24 * 60 * 60 * 1000L
            val expiryMs = when {
                !body.expiresAt.isNullOrBlank() -> SubscriptionManager.parseExpiryToMs(body.expiresAt)
                else -> System.currentTimeMillis() + durationMs
            }
            // A 2xx body with isTrialActive false means the server refused, so the trial is stored
            // as used with an expiry of 1 ms, already in the past.
            if (body.isTrialActive) {
                val nowMs = System.currentTimeMillis()
                SubscriptionManager.prefs.edit()
                    .putLong("sub_trial_start_ms", nowMs)
                    .putLong("sub_trial_expiry_ms", expiryMs)
                    .putBoolean("sub_trial_blocked", true)
                    .putString("sub_tier", "PRO_MONTHLY")
                    .apply()
                SubscriptionManager.markTrialUsed(expiryMs)
                withContext(Dispatchers.Main) { onTrialStartedMain() }
                // Analytics are logged only when granted is set, not for every active trial.
                if (body.granted) {
                    FirebaseAnalyticsManager.logTrialStarted(7, "vps_trial_guard")
                }
                return Result.success(
                    body.message?.takeIf { it.isNotBlank() }
                        ?: "🎁 Teste Grátis de 7 dias ativado! Recursos PRO liberados."
                )
            } else {
                SubscriptionManager.markTrialUsed(1L)
                withContext(Dispatchers.Main) { onTrialAlreadyUsedMain() }
                return Result.failure(Exception(body.detail ?: body.message ?: "Este aparelho ou conta já utilizou o teste grátis de 7 dias."))
            }
        }

        // Reading the error body can throw; an empty string then falls through to the status-code
        // messages.
        val errorRaw = try {
            response.errorBody()?.string().orEmpty()
        } catch (_: Exception) {
            ""
        }
        val detail = try {
            val json = JSONObject(errorRaw)
            json.optString("detail").ifBlank { json.optString("message") }
        } catch (_: Exception) {
            ""
        }.ifBlank {
            if (response.code() == 403) {
                "Este aparelho ou conta já utilizou o teste grátis de 7 dias."
            } else {
                "Não foi possível liberar o teste grátis (código ${response.code()})."
            }
        }

        if (response.code() == 403) {
            SubscriptionManager.markTrialUsed(1L)
            withContext(Dispatchers.Main) { onTrialBlockedMain() }
        }
        Result.failure(Exception(detail))
    } catch (_: Exception) {
        // Any exception, including a lost connection, is reported as this connectivity message.
        Result.failure(
            Exception(
                "Conecte-se à internet para validar seu aparelho e liberar o teste grátis."
            )
        )
    }
}
