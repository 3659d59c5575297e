/*
 * The plans screen's Pix calls to the app's backend, at the server setting that
 * RadarBackendSyncManager holds: requestRecurrentPix asks for a recurring Pix charge of a plan for
 * the payer, checkPixStatus asks whether a charge was paid. Every failure (no server set, HTTP
 * error, no connection) comes back as an unsuccessful result with a message, never as an
 * exception; only the server can report a charge as confirmed.
 */
package com.example

import com.example.network.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every field but success has a default, so a failure needs only success = false and a message.
 */
data class RecurrentPixResult(
    val success: Boolean,
    val paymentId: String = "",
    val subscriptionId: String = "",
    val statusToken: String = "",
    val pixCopiaECola: String = "",
    val encodedImage: String = "",
    val invoiceUrl: String = "",
    val errorMessage: String? = null
)

/**
 * status defaults to "UNKNOWN", which is also the fallback when the reply has no status key.
 */
data class PixStatusResult(
    val isConfirmed: Boolean,
    val status: String = "UNKNOWN",
    val authToken: String = "",
    val activationKey: String = "",
    val message: String = ""
)

object JarvisVpsApiClient {
    /**
     * This is the media type given to every POST body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    suspend fun requestRecurrentPix(
        planKey: String,
        amount: Double,
        cleanPhone: String,
        cleanCpf: String,
        cleanName: String
    ): RecurrentPixResult {
        // JSONObject.put keeps the amount as a JSON number and the other fields as strings.
        val body = JSONObject()
            .put("planKey", planKey)
            .put("amount", amount)
            .put("name", cleanName)
            .put("cpf", cleanCpf)
            .put("phone", cleanPhone)
        // optString yields an empty string for missing keys. The message becomes errorMessage only
        // when success is false and the message isn't blank, so a 2xx reply with success false
        // still comes back unsuccessful.
        return call("api/v1/pix/recurrent", body, emptyMap()).fold(
            onSuccess = { json ->
                RecurrentPixResult(
                    success = json.optBoolean("success"),
                    paymentId = json.optString("paymentId"),
                    subscriptionId = json.optString("subscriptionId"),
                    statusToken = json.optString("statusToken"),
                    pixCopiaECola = json.optString("pixCopiaECola"),
                    encodedImage = json.optString("encodedImage"),
                    invoiceUrl = json.optString("invoiceUrl"),
                    errorMessage = json.optString("message").takeIf { !json.optBoolean("success") && it.isNotBlank() }
                )
            },
            onFailure = { RecurrentPixResult(success = false, errorMessage = it.message) }
        )
    }

    suspend fun checkPixStatus(transactionId: String, statusToken: String = ""): PixStatusResult {
        // A blank id returns right away, with no network call.
        if (transactionId.isBlank()) return PixStatusResult(false, message = "Nenhuma cobrança Pix gerada ainda.")
        // The status token goes as a query parameter; call skips blank values, so the default ""
        // adds none.
        return call("api/v1/pix/status/$transactionId", null, mapOf("statusToken" to statusToken)).fold(
            onSuccess = { json ->
                PixStatusResult(
                    isConfirmed = json.optBoolean("isConfirmed"),
                    status = json.optString("status", "UNKNOWN"),
                    authToken = json.optString("authToken"),
                    activationKey = json.optString("activationKey"),
                    message = json.optString("message")
                )
            },
            onFailure = { PixStatusResult(false, message = it.message.orEmpty()) }
        )
    }

    /** POSTs body (or GETs when it is null) and returns the JSON answer of a 2xx reply. */
    private suspend fun call(path: String, body: JSONObject?, query: Map<String, String>): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            val base = RadarBackendSyncManager.syncState.value.serverUrl.trim().trimEnd('/')
            // With no server set, the URL becomes "/api/v1/..." and doesn't parse, so the chain is
            // null and the call fails with the "not configured" message.
            val url = "$base/$path".toHttpUrlOrNull()?.newBuilder()?.apply {
                query.forEach { (k, v) -> if (v.isNotBlank()) addQueryParameter(k, v) }
            }?.build()
                ?: return@withContext Result.failure(Exception("Servidor de cobrança não configurado."))
            // With no body, the builder keeps its default GET method.
            val request = Request.Builder().url(url).apply {
                if (body != null) post(body.toString().toRequestBody(JSON))
            }.build()
            try {
                // execute blocks the thread, which is why the call runs on Dispatchers.IO. use
                // closes the response on every path.
                NetworkModule.okHttpClient.newCall(request).execute().use { response ->
                    val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                    // An unparsable or empty body still gives an empty JSON object, so a 2xx reply
                    // succeeds with every field at its default.
                    if (response.isSuccessful) {
                        Result.success(json)
                    } else {
                        // The server's detail is preferred, then its message; if both are blank,
                        // the status code is reported, such as "HTTP 502".
                        val detail = json.optString("detail").ifBlank { json.optString("message") }
                        Result.failure(Exception(detail.ifBlank { "Erro no servidor de cobrança (HTTP ${response.code})." }))
                    }
                }
            } catch (e: Exception) {
                // Connection and I/O errors become a failed Result, so neither public method
                // throws for them.
                Result.failure(Exception("Servidor de cobrança inacessível: ${e.message ?: "sem conexão"}"))
            }
        }
}
