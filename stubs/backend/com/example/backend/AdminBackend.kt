/*
 * The admin side of the backend replacement (BackendReplacement routes these paths here). The PIN
 * is the server's own setting, given when the replacement is built; the app holds none:
 *   POST /api/admin/login        a matching PIN opens a session: a new token, valid for 24 h
 *   POST /api/admin/change-pin   (admin token) the current PIN must match; the new one needs 6+
 *                                characters and replaces it
 * Admin paths (the prefixes NetworkModule sends the admin token on, login aside) are refused with
 * 401 unless they carry a live session token. Without a PIN setting no login succeeds.
 */
package com.example.backend

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class AdminBackend(@Volatile private var pin: String?) {
    private val sessions = ConcurrentHashMap<String, Long>()
    private val adminPrefixes = listOf(
        "/api/admin/", "/api/meta-ads/", "/api/meta-organic/", "/api/marketing/", "/api/singularidade/",
        "/api/v1/financial/split/audit"
    )

    /** The 401 answer for an admin path without a live session token, or null when it may pass. */
    fun refusal(path: String, authorization: String?): JsonObject? {
        if (path == "/api/admin/login" || adminPrefixes.none { path.startsWith(it) }) return null
        val token = authorization?.removePrefix("Bearer ")?.trim().orEmpty()
        val expiresAt = sessions[token] ?: return message(false, "Token de administrador ausente ou inválido.")
        if (expiresAt < System.currentTimeMillis()) {
            sessions.remove(token)
            return message(false, "Sessão de administrador expirada.")
        }
        return null
    }

    /** True while [token] is a live admin session. */
    fun isLive(token: String?): Boolean = (sessions[token.orEmpty()] ?: 0L) >= System.currentTimeMillis()

    /** The answer (HTTP code and JSON) for an admin path, or null when the path is not one of them. */
    fun answer(method: String, path: String, body: JsonObject?): Pair<Int, JsonObject>? = when {
        method == "POST" && path == "/api/admin/login" -> login(body!!)
        method == "POST" && path == "/api/admin/change-pin" -> changePin(body!!)
        else -> null
    }

    private fun login(body: JsonObject): Pair<Int, JsonObject> {
        val entered = body.str("pin").ifBlank { body.str("secretKey") }
        val reply = JsonObject().apply {
            addProperty("tokenType", "Bearer")
            addProperty("expiresIn", SESSION_SECONDS)
            addProperty("serverTime", System.currentTimeMillis())
        }
        if (pin.isNullOrBlank() || entered != pin) {
            return 401 to reply.apply {
                addProperty("success", false)
                add("adminToken", null)
                addProperty("message", "PIN de administrador inválido.")
            }
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = System.currentTimeMillis() + SESSION_SECONDS * 1000
        return 200 to reply.apply {
            addProperty("success", true)
            addProperty("adminToken", token)
        }
    }

    private fun changePin(body: JsonObject): Pair<Int, JsonObject> {
        val newPin = body.str("newPin").trim()
        return when {
            body.str("currentPin") != pin -> 403 to message(false, "PIN atual incorreto.")
            newPin.length < 6 -> 400 to message(false, "O novo PIN precisa ter pelo menos 6 caracteres.")
            else -> {
                pin = newPin
                200 to message(true, "PIN de administrador alterado.")
            }
        }
    }

    private fun message(success: Boolean, text: String) = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", text)
        add("data", null)
        addProperty("timestamp", System.currentTimeMillis())
    }

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private companion object {
        const val SESSION_SECONDS = 86_400L
    }
}
