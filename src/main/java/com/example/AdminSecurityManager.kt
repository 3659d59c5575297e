/*
 * Keeps one admin session for the whole process. A PIN is sent to the server, and the returned
 * token is held only in memory while an observable flag reports the unlocked state. Later calls
 * build a Bearer header from that token to change the PIN, and lockAdmin clears both. A separate
 * counter detects five quick taps.
 */
package com.example

import android.content.Context
import android.util.Log
import com.example.network.AdminChangePinRequest
import com.example.network.AdminLoginRequest
import com.example.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.ranges.coerceAtLeast

object AdminSecurityManager {

    private const val TAG = "AdminSecurityManager"

    // Token de sessão emitido pelo servidor após autenticação; mantido apenas em memória
    @Volatile
    private var sessionToken: String? = null

    private val _isAdminUnlocked = MutableStateFlow(false)
    val isAdminUnlocked: StateFlow<Boolean> = _isAdminUnlocked.asStateFlow()

    fun getAdminToken(context: Context): String? {
        return sessionToken
    }

    /**
     * Returns an empty string instead of null when there is no token, and changePinOnServer treats
     * that as not authenticated before making any request.
     */
    fun getAuthorizationHeader(context: Context): String {
        val token = getAdminToken(context)
        return if (!token.isNullOrBlank()) "Bearer $token" else ""
    }

    fun currentToken(): String? = sessionToken

    // Controle de cliques sequenciais (Easter Egg para liberação)
    private var developerTapCount = 0
    private var lastTapTimestamp = 0L

    /**
     * A blank or whitespace-only PIN returns false without a request. Any exception is logged and
     * returned as false, and the existing session is left as it was.
     */
    suspend fun authenticateWithServer(context: Context, enteredPin: String): Boolean = withContext(Dispatchers.IO) {
        val cleanPin = enteredPin.trim()
        if (cleanPin.isEmpty()) return@withContext false

        val apiService = NetworkModule.provideApiService()
        try {
            val response = apiService.adminLogin(AdminLoginRequest(cleanPin))
            // Needs HTTP 2xx, a true success flag and a nonblank token, so a success body without
            // a token still fails.
            if (response.isSuccessful && response.body()?.success == true && !response.body()?.adminToken.isNullOrBlank()) {
                sessionToken = response.body()?.adminToken
                _isAdminUnlocked.value = true
                // Unlocking restarts the five-tap sequence.
                developerTapCount = 0
                Log.i(TAG, "Autenticação administrativa autorizada pelo servidor VPS.")
                return@withContext true
            }
            Log.w(TAG, "Falha de autenticação administrativa: HTTP ${response.code()}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Servidor indisponível para autenticação administrativa: ${e.message}")
            false
        }
    }

    fun lockAdmin() {
        sessionToken = null
        _isAdminUnlocked.value = false
    }

    suspend fun changePinOnServer(context: Context, currentPin: String, newPin: String): Boolean = withContext(Dispatchers.IO) {
        val cleanNew = newPin.trim()
        val authHeader = getAuthorizationHeader(context)
        // The new PIN is checked after trimming, so "  12345 " has length 5 and is rejected with
        // no request.
        if (cleanNew.length < 6 || authHeader.isBlank()) return@withContext false

        val apiService = NetworkModule.provideApiService()
        try {
            val response = apiService.changeAdminPin(authHeader, AdminChangePinRequest(currentPin.trim(), cleanNew))
            if (response.isSuccessful && response.body()?.success == true) {
                Log.i(TAG, "PIN/senha de administrador atualizado com sucesso no servidor VPS.")
                true
            } else {
                Log.e(TAG, "Erro ao alterar credencial administrativa: HTTP ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro de rede ao alterar credencial no servidor: ${e.message}")
            false
        }
    }

    /**
     * Returns true on the fifth tap when each tap comes within 2500 ms of the previous one, and a
     * longer gap restarts the count at 1. For taps at 0, 1000, 2000, 3000 and 4000 ms, only the
     * last returns true, and the count resets to zero.
     */
    fun registerDeveloperTap(): Boolean {
        val now = System.currentTimeMillis()
        
        // Reinicia a contagem se passar mais de 2.5 segundos desde o último toque
        if (now - lastTapTimestamp > 2500) {
            developerTapCount = 1
        } else {
            developerTapCount++
        }
        lastTapTimestamp = now

        if (developerTapCount >= 5) {
            developerTapCount = 0
            return true
        }
        return false
    }
    
    /**
     * Subtracts the count from 5 and never goes below zero.
     */
    fun getRemainingTaps(): Int {
        return (5 - developerTapCount).coerceAtLeast(0)
    }
}
