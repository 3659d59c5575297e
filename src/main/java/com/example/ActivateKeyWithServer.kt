/*
 * Activates a license key on the server for this device and stores the resulting subscription
 * locally. The key and device fingerprint go out in one request. An active reply is mapped to a
 * tier, written to prefs and reloaded into the manager's state. Any other reply, or any thrown
 * exception, becomes a failed Result with a message.
 */
package com.example

import android.content.Context
import com.example.network.KeyActivationRequest
import com.example.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Ativa a chave de licença no servidor via Retrofit e persiste a assinatura localmente.
 */
suspend fun SubscriptionManager.activateKeyWithServer(context: Context, key: String): Result<Boolean> = withContext(Dispatchers.IO) {
    // prefs é lateinit: inicializa apenas se ainda não foi configurado
    if (runCatching { prefs }.isFailure) {
        // Ensures prefs exists before the success path writes to it.
        initialize(context)
    }
    val apiService = NetworkModule.provideApiService()
    try {
        val fingerprint = getStableDeviceFingerprint(context)
        val request = KeyActivationRequest(
            activationKey = key,
            deviceId = fingerprint
        )
        val response = apiService.activateLicenseKey(request)
        // Success needs both a 2xx status and a parsed body; a 2xx with no body falls through to
        // the error branch.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            // planType is upper-cased before matching, so "plano_mensal" yields PRO_MONTHLY, and a
            // null or unknown plan falls back to PRO_WEEKLY; a missing token or customer id keeps
            // the key or the current customerId.
            if (body.isActive) {
                // Mapear plan_type da Nuvem para o Tier de Assinatura correspondente
                val tier = when (body.planType?.uppercase()) {
                    "PRO_MONTHLY" -> SubscriptionTier.PRO_MONTHLY
                    // Plano anual VIP do backend corresponde ao tier anual
                    "PLANO_ANUAL_VIP" -> SubscriptionTier.PRO_ANNUAL
                    "PRO_ANNUAL" -> SubscriptionTier.PRO_ANNUAL
                    "PLANO_MENSAL" -> SubscriptionTier.PRO_MONTHLY
                    else -> SubscriptionTier.PRO_WEEKLY
                }

                // Converter a data de expiração do servidor em milissegundos
                val expiryMs = parseExpiryToMs(body.expiresAt)

                // Persistir localmente
                prefs.edit()
                    .putString("sub_tier", tier.name)
                    .putLong("sub_expiry_ms", expiryMs)
                    .putString("sub_auth_token", body.token ?: key)
                    .putString("sub_customer_id", body.customerId ?: customerId)
                    .putString("sub_server_signature", body.serverSignature ?: "")
                    .apply()

                // Recarrega o estado salvo na Main thread
                withContext(Dispatchers.Main) {
                    loadSavedState()
                }
                Result.success(true)
            } else {
                Result.failure(Exception("Chave inativa ou recusada pelo servidor."))
            }
        } else {
            // Parse customized error messages if available
            val errBodyStr = try {
                response.errorBody()?.string() ?: ""
            } catch (e: Exception) {
                ""
            }
            val errorMsg = try {
                // A blank or non-JSON error body makes JSONObject throw, leaving errorMsg empty.
                val json = JSONObject(errBodyStr)
                val detail = json.optString("detail")
                val msg = json.optString("message")
                // "detail" wins over "message"; for example, {"message":"expired"} gives
                // "expired".
                if (detail.isNotBlank()) detail else msg
            } catch (e: Exception) {
                ""
            }
            // With no usable message, a 403 reads "Erro no servidor: código HTTP 403".
            val finalMsg = if (errorMsg.isNotBlank()) errorMsg else "Erro no servidor: código HTTP ${response.code()}"
            Result.failure(Exception(finalMsg))
        }
    } catch (e: Exception) {
        // Exceptions from the network call or the fingerprint lookup are returned as a failure
        // instead of propagating.
        Result.failure(e)
    }
}
