/*
 * Reconciles the local trial state with the server's record for this device fingerprint and
 * Firebase user, so a trial used before is blocked here too. Only a successful response reporting
 * alreadyUsed changes anything, after which loadSavedState runs on the main thread.
 */
package com.example

import android.content.Context
import android.util.Log
import com.example.network.NetworkModule
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bloqueia o trial neste aparelho se o servidor já registrou uso.
 */
suspend fun SubscriptionManager.syncTrialStatusWithServer(context: Context) {
    SubscriptionManager.ensurePrefs(context)
    val deviceId = SubscriptionManager.getStableDeviceFingerprint(context)
    val user = try {
        Firebase.auth.currentUser
    } catch (_: Exception) {
        null
    }
    val uid = user?.uid.orEmpty()
    val email = user?.email.orEmpty()

    try {
        val response = NetworkModule.provideApiService().getFreeTrialStatus(deviceId, uid, email)
        val body = response.body()
        if (!response.isSuccessful || body == null) return
        if (body.alreadyUsed) {
            // The server's expiry is kept only while the trial is active; otherwise 1 ms marks it
            // as used and expired.
            val expiryMs = when {
                body.isTrialActive && !body.expiresAt.isNullOrBlank() -> {
                    SubscriptionManager.parseExpiryToMs(body.expiresAt)
                }
                else -> 1L
            }
            SubscriptionManager.markTrialUsed(expiryMs)
            // A start time is filled in only when none is stored, so an existing one is never
            // overwritten.
            if (body.isTrialActive && SubscriptionManager.prefs.getLong("sub_trial_start_ms", 0L) == 0L) {
                SubscriptionManager.prefs.edit()
                    .putLong("sub_trial_start_ms", System.currentTimeMillis())
                    .apply()
            }
            withContext(Dispatchers.Main) { loadSavedState() }
        }
    } catch (e: Exception) {
        // Failures are only logged, and the caller sees nothing.
        Log.d("SubscriptionManager", "Sync silencioso de trial adiado: ${e.message}")
    }
}
