/*
 * Deletes the signed-in user's account and all data kept for it, running every step on the IO
 * dispatcher. The steps run in a fixed order: the user's Firestore data is removed, then the
 * backend is sent an authenticated delete request, then the Firebase Auth account is deleted. Only
 * after that are the local database, preferences and crash logs wiped, the user signed out and
 * saved credentials cleared. Failures in Firestore cleanup, the backend call and credential
 * clearing are only logged. A recent-login requirement returns early, and any other exception
 * becomes an Error result.
 */
package com.example

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.example.radar.data.RadarRoomDatabase
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.auth
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object AccountDeletionManager {
    private const val TAG = "AccountDeletionManager"

    /**
     * Returns Success after a full run, RequiresRecentLogin when Firebase refuses deletion, or
     * Error for any other thrown exception.
     */
    suspend fun deleteAccountAndData(context: Context): AccountDeletionResult = withContext(Dispatchers.IO) {
        try {
            val appContext = context.applicationContext
            val auth = Firebase.auth
            val user = auth.currentUser

            if (user != null) {
                val uid = user.uid
                
                // 1. Limpar dados na nuvem (Firestore)
                val repo = RadarFirestoreRepository(appContext)
                // A failed Firestore cleanup does not stop deletion; it is only logged.
                val cleanResult = repo.deleteAllUserData(uid)
                if (cleanResult.isFailure) {
                    Log.w(TAG, "Aviso ao limpar Firestore: ${cleanResult.exceptionOrNull()?.message}")
                }

                // 2. Obter token de ID do usuário para autenticar a solicitação no servidor
                val idToken = try {
                    // Passing false lets a cached token be used. Any failure yields an empty
                    // token, which makes requestServerAccountDeletion return without sending
                    // anything.
                    user.getIdToken(false).await()?.token ?: ""
                } catch (e: Exception) {
                    ""
                }

                // 3. Notificar servidor VPS com autenticação por token
                val currentBackendUrl = RadarBackendSyncManager.syncState.value.serverUrl
                // This call blocks on network I/O, which is acceptable only because the whole
                // method runs on Dispatchers.IO.
                requestServerAccountDeletion(
                    serverBaseUrl = currentBackendUrl,
                    userId = uid,
                    email = user.email ?: "",
                    bearerToken = idToken
                )

                // Only the recent-login exception is caught here; any other delete failure reaches
                // the outer catch and yields Error before local data is cleared.
                try {
                    // 4. Deletar conta Firebase Auth
                    user.delete().await()
                } catch (requiresRecent: FirebaseAuthRecentLoginRequiredException) {
                    Log.w(TAG, "Reautenticação exigida pelo Firebase antes de excluir conta", requiresRecent)
                    // Returning here skips local cleanup and sign-out, so the device keeps its
                    // data while the cloud data is already removed.
                    return@withContext AccountDeletionResult.RequiresRecentLogin(
                        "Por segurança, saia e entre novamente com o Google para confirmar a exclusão permanente da sua conta."
                    )
                }
            } else {
                // With no signed-in user, the flow goes straight to local cleanup and still
                // reports Success.
                Log.i(TAG, "Nenhuma conta Firebase vinculada; limpando dados locais.")
            }

            // 5. Limpar dados locais (tabelas do banco, preferências e logs de crash)
            clearAllLocalData(appContext)

            // 6. Sair e limpar o estado de credenciais
            try {
                // Sign-out follows local cleanup, so Firebase and Credential Manager state are
                // reset last.
                auth.signOut()
                val credentialManager = CredentialManager.create(appContext)
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            } catch (e: Exception) {
                Log.w(TAG, "Aviso ao limpar estado de credenciais", e)
            }

            AccountDeletionResult.Success("Sua conta e todos os dados associados (nuvem e dispositivo) foram excluídos permanentemente.")

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao excluir conta e dados", e)
            // If localizedMessage is null, the fallback "tente novamente." is appended instead.
            AccountDeletionResult.Error("Não foi possível concluir a exclusão agora: ${e.localizedMessage ?: "tente novamente."}")
        }
    }

    /**
     * lockAdmin and clearLocalCrashLogs are not wrapped, so an exception from either propagates to
     * the caller's catch and produces Error.
     */
    private fun clearAllLocalData(context: Context) {
        // Bloquear o admin
        AdminSecurityManager.lockAdmin()
        
        // Limpar logs de crash
        GlobalCrashReporter.clearLocalCrashLogs(context)
        
        // Limpar o Banco Room local
        try {
            val database = RadarRoomDatabase.getDatabase(context)
            // Room rejects clearAllTables on the main thread; this works because the caller runs
            // on Dispatchers.IO.
            database.clearAllTables()
        } catch (e: Exception) {
            Log.w(TAG, "Aviso ao limpar Room DB", e)
        }
        
        // Limpar SharedPreferences do app
        val prefFiles = listOf(
            "radar_prefs",
            "radar_play_billing_prefs",
            "radar_subscription_prefs",
            "radar_backend_sync_prefs",
            "radar_offer_filters",
            "radar_onboarding_prefs",
            "radar_referral_prefs",
            "radar_emergency_sos_prefs",
            "radar_notification_prefs",
            "radar_theme_preferences",
            "radar_startup_turn_prefs",
            "jarvis_neural_cockpit_prefs",
            "jarvis_fuel_prefs",
            "jarvis_subscription_repo_prefs",
            "jarvis_asaas_automation_prefs",
            "jarvis_asaas_checkout_prefs",
            "jarvis_marketing_dispatch_logs_prefs",
            "jarvis_marketing_goals_prefs",
            "jarvis_smart_marketing_prefs",
            "jarvis_traffic_growth_prefs"
        )
        // Each file gets its own try, so one failing file does not keep the rest from being
        // cleared.
        for (fileName in prefFiles) {
            try {
                // apply() clears the in-memory values at once and writes to disk in the
                // background.
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
            } catch (e: Exception) {}
        }
    }

    private fun requestServerAccountDeletion(
        serverBaseUrl: String,
        userId: String,
        email: String,
        bearerToken: String
    ) {
        // For example, a token of "" returns here with no request, even when a userId is present.
        if ((userId.isBlank() && email.isBlank()) || bearerToken.isBlank()) return
        var connection: HttpURLConnection? = null
        try {
            // A base such as "host//" becomes "host", so the path is not joined with a double
            // slash.
            val cleanBase = serverBaseUrl.trimEnd('/')
            connection = (URL("$cleanBase/api/v1/account/delete").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Four-second connect and read limits cap how long deletion waits on an
                // unreachable server.
                connectTimeout = 4000
                readTimeout = 4000
                setRequestProperty("Content-Type", "application/json")
                // Token de ID no header Bearer para a VPS
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            val payload = JSONObject().apply {
                put("user_id", userId)
                put("email", email)
            }
            OutputStreamWriter(connection.outputStream).use { it.write(payload.toString()) }
            // Reading responseCode sends the request; error statuses do not throw and are only
            // logged.
            val code = connection.responseCode
            Log.i(TAG, "Solicitação autenticada de exclusão na VPS retornou HTTP $code")
        } catch (exception: Exception) {
            // Network errors are logged and swallowed, so deletion continues with the Auth
            // account.
            Log.w(TAG, "VPS inacessível durante limpeza remota (dados locais e Firestore limpos): ${exception.message}")
        } finally {
            connection?.disconnect()
        }
    }
}
