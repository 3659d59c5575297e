/*
 * Declares the Retrofit suspend endpoints for trials, subscriptions, license keys, admin login and
 * metrics, webhook forwarding, split auditing and a ping. Each call returns the raw Response, so
 * callers must check the HTTP status and handle a null body themselves. Every path begins with a
 * slash, so Retrofit resolves it against the host root and drops any path in the base URL.
 */
package com.example.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Inicia o período de teste gratuito.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/trial/start")
    suspend fun startFreeTrial(
        @Body request: TrialStartRequest
    ): Response<TrialStatusResponse>

    /**
     * Verifica o status atualizado do Teste Grátis.
     */
    @GET("/api/v1/trial/status")
    suspend fun getFreeTrialStatus(
        @Query("deviceId") deviceId: String,
        @Query("userUid") userUid: String = "",
        @Query("email") email: String = ""
    ): Response<TrialStatusResponse>

    /**
     * Checa o status da assinatura de um cliente.
     */
    @GET("/api/v1/subscription/status/{customerId}")
    suspend fun getSubscriptionStatus(
        @Path("customerId") customerId: String
    ): Response<SubscriptionStatusResponse>

    /**
     * Cria uma assinatura remotamente.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/subscription/create")
    suspend fun createSubscription(
        @Body request: CreateSubscriptionRequest
    ): Response<CreateSubscriptionResponse>
    /**
     * Verifica o token de assinatura no servidor.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/subscription/verify-token")
    suspend fun verifySubscriptionToken(
        @Body request: TokenVerifyRequest
    ): Response<TokenVerifyResponse>

    /**
     * Ativa uma chave de licença.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/subscription/activate-key")
    suspend fun activateLicenseKey(
        @Body request: KeyActivationRequest
    ): Response<TokenVerifyResponse>

    /**
     * Obtém as métricas para o painel admin.
     */
    @GET("/api/admin/metrics")
    suspend fun getAdminMetrics(
        @Header("Authorization") authHeader: String
    ): Response<AdminMetricsResponse>

    /**
     * Login do Painel do Administrador.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/admin/login")
    suspend fun adminLogin(
        @Body request: AdminLoginRequest
    ): Response<AdminLoginResponse>

    /**
     * Altera o PIN do administrador (autenticado via token).
     */
    @Headers("Content-Type: application/json")
    @POST("/api/admin/change-pin")
    suspend fun changeAdminPin(
        @Header("Authorization") authHeader: String,
        @Body request: AdminChangePinRequest
    ): Response<ApiResponse<Map<String, @JvmSuppressWildcards Any>>>

    /**
     * Envia um payload de webhook do Asaas.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/webhook/asaas")
    suspend fun sendAsaasWebhook(
        @Body webhookPayload: AsaasWebhookPayload
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Auditoria das taxas de split de pagamento.
     */
    @GET("/api/v1/financial/split/audit")
    suspend fun auditFinancialSplit(): Response<FinancialSplitAuditResponse>

    /**
     * Ping de status da VPS.
     */
    @GET("/api/ping")
    suspend fun pingServer(): Response<Map<String, @JvmSuppressWildcards Any>>
}
