/*
 * Declares the remote HTTP endpoints as a Retrofit interface, grouped by feature:
 * self-optimization cycles, health checks, subscription and license checks, an admin panel,
 * push-token, voice and offer sync, and several marketing automation areas. Every method is a
 * suspend function returning Retrofit's Response wrapper. An HTTP error status therefore arrives
 * as a Response with isSuccessful false rather than as an exception, while transport failures are
 * thrown. Callers get an implementation through the client object and must check the status before
 * reading the body, which may be null.
 */
package com.example.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Every path begins with a slash, so Retrofit resolves it from the host root of the base URL and
 * drops any path segment the base URL carries; a base URL ending in /v2/ still sends /health, not
 * /v2/health.
 */
interface HostingerVpsApiService {

    // ─────────────────────────────────────────────────────────────────────────
    // SINGULARIDADE: AUTO-OTIMIZAÇÃO
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/singularidade/status")
    suspend fun getSingularidadeStatus(): Response<SingularidadeStatusResponse>

    @POST("/api/singularidade/cycle/run")
    suspend fun triggerSingularidadeCycle(): Response<SingularidadeCycleResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // SAAS SEGURANÇA: ATIVAÇÃO REMOTA
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/health")
    suspend fun getHealth(): Response<PingResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/analyze-ride")
    suspend fun analyzeRide(
        @Body request: RideAnalysisApiRequest
    ): Response<RideAnalysisApiResponse>

    /**
     * Token verification and key activation share TokenVerifyResponse, so one handler can process
     * the result of either call.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/v1/subscription/verify-token")
    suspend fun verifySubscriptionToken(
        @Body request: TokenVerifyRequest
    ): Response<TokenVerifyResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/v1/subscription/activate-key")
    suspend fun activateLicenseKey(
        @Body request: KeyActivationRequest
    ): Response<TokenVerifyResponse>

    /**
     * Retrofit URL-encodes the customerId value by default, so an id such as "a/b" is sent as
     * "a%2Fb" and stays a single path segment.
     */
    @GET("/api/v1/subscription/status/{customerId}")
    suspend fun getSubscriptionStatus(
        @Path("customerId") customerId: String
    ): Response<SubscriptionStatusResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // API ROUTES — PAINEL ADMINISTRATIVO (ADMIN PANEL)
    // ─────────────────────────────────────────────────────────────────────────

    @Headers("Content-Type: application/json")
    @POST("/api/admin/login")
    suspend fun adminLogin(
        @Body request: AdminLoginRequest
    ): Response<AdminLoginResponse>

    /**
     * The Authorization value is sent exactly as passed, with no prefix added here, so the caller
     * must supply the complete header; adminLogin is the only admin call that takes none.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/admin/change-pin")
    suspend fun changeAdminPin(
        @Header("Authorization") authHeader: String,
        @Body request: AdminChangePinRequest
    ): Response<ApiResponse<Map<String, Any>>>

    /**
     * The header is a non-null String parameter, so every metrics call must supply a value.
     */
    @GET("/api/admin/metrics")
    suspend fun getAdminMetrics(
        @Header("Authorization") authHeader: String
    ): Response<AdminMetricsResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // CORE — PING & SINCRONIZAÇÃO FCM
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/ping")
    suspend fun checkHealth(): Response<PingResponse>

    /**
     * The payload is an untyped map inside ApiResponse, so result fields are read by key and cast
     * by the caller; voice commands use the same shape.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/fcm/token")
    suspend fun registerFcmToken(
        @Body request: FcmTokenRegisterRequest
    ): Response<ApiResponse<Map<String, Any>>>

    @Headers("Content-Type: application/json")
    @POST("/api/voice/command")
    suspend fun sendVoiceCommand(
        @Body request: VoiceCommandRequest
    ): Response<ApiResponse<Map<String, Any>>>

    /**
     * Unlike the other sync calls, the decision result is typed as OfferDecisionResponse inside
     * the ApiResponse envelope.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/offers/decision")
    suspend fun sendOfferDecision(
        @Body request: OfferDecisionRequest
    ): Response<ApiResponse<OfferDecisionResponse>>

    // ─────────────────────────────────────────────────────────────────────────
    // MARKETING IA AUTÔNOMA — META ADS
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/meta-ads/insights")
    suspend fun getMetaInsights(): Response<MetaInsightsResponse>

    /**
     * Launch and the toggle below return the same campaign response type, so one handler can
     * process either result.
     */
    @POST("/api/meta-ads/launch")
    suspend fun launchMetaCampaign(): Response<MetaCampaignResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/meta-ads/toggle-status")
    suspend fun toggleMetaCampaign(
        @Body request: MetaToggleApiRequest
    ): Response<MetaCampaignResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/meta-ads/budget")
    suspend fun updateMetaBudget(
        @Body request: MetaBudgetApiRequest
    ): Response<MetaBudgetResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // MARKETING IA AUTÔNOMA — WHATSAPP
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/marketing/whatsapp/status")
    suspend fun getWhatsAppMarketingStatus(): Response<WhatsAppMarketingStatusResponse>

    /**
     * No paging or filter parameters are sent, so every call asks for the same unfiltered lead
     * list.
     */
    @GET("/api/marketing/whatsapp/leads")
    suspend fun getWhatsAppLeads(): Response<WhatsAppLeadsResponse>

    /**
     * Toggling auto-reply returns the same status type as the status GET, so its result can stand
     * in for a fresh status read.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/marketing/whatsapp/toggle-auto-reply")
    suspend fun toggleWhatsAppAutoReply(
        @Body request: WhatsAppToggleAutoReplyRequest
    ): Response<WhatsAppMarketingStatusResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/whatsapp/send-test")
    suspend fun sendWhatsAppTest(
        @Body request: WhatsAppTestSendRequest
    ): Response<WhatsAppTestSendResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // MARKETING IA AUTÔNOMA — AI SALES CONCIERGE
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/marketing/ai-sales/status")
    suspend fun getAiSalesStatus(): Response<AiSalesStatusResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/ai-sales/toggle")
    suspend fun toggleAiSales(
        @Body request: AiSalesToggleRequest
    ): Response<AiSalesToggleResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/ai-sales/simulate")
    suspend fun simulateAiNegotiation(
        @Body request: AiSimulateRequest
    ): Response<AiSimulateResponse>

    @GET("/api/marketing/ai-sales/deals")
    suspend fun getAiSalesDeals(): Response<AiDealsResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // MARKETING IA AUTÔNOMA — SUPER AUTO AGENT
    // ─────────────────────────────────────────────────────────────────────────

    @GET("/api/marketing/super-auto/status")
    suspend fun getSuperAutoStatus(): Response<SuperAutoStatusResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/super-auto/toggle")
    suspend fun toggleSuperAutoFeature(
        @Body request: SuperAutoToggleRequest
    ): Response<SuperAutoToggleResponse>

    @POST("/api/marketing/super-auto/optimize-ads")
    suspend fun runAdsOptimization(): Response<OptimizeAdsResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/super-auto/trigger-recovery")
    suspend fun triggerPixRecovery(
        @Body request: TriggerRecoveryRequest
    ): Response<TriggerRecoveryResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/marketing/super-auto/test-voice")
    suspend fun testVoiceMessage(
        @Body request: TestVoiceRequest
    ): Response<TestVoiceResponse>

    // ─────────────────────────────────────────────────────────────────────────
    // MARKETING IA AUTÔNOMA — META-ORGANIC
    // ─────────────────────────────────────────────────────────────────────────

    @POST("/api/meta-organic/discover-ig")
    suspend fun discoverMetaIgAccount(): Response<MetaOrganicDiscoverIgResponse>

    @GET("/api/meta-organic/status")
    suspend fun getMetaOrganicStatus(): Response<MetaOrganicStatusResponse>

    @GET("/api/meta-organic/posts")
    suspend fun getMetaOrganicPosts(): Response<MetaOrganicPostsResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/meta-organic/generate")
    suspend fun generateMetaOrganicPost(
        @Body request: MetaOrganicGenerateRequest
    ): Response<MetaOrganicGenerateResponse>

    /**
     * postId is an Int written as its decimal string, so 42 requests /api/meta-organic/publish/42,
     * and the POST carries no body.
     */
    @POST("/api/meta-organic/publish/{postId}")
    suspend fun publishMetaOrganicPost(
        @Path("postId") postId: Int
    ): Response<MetaOrganicPublishResponse>

    @Headers("Content-Type: application/json")
    @POST("/api/meta-organic/simulate-comment")
    suspend fun simulateMetaOrganicComment(
        @Body request: MetaOrganicSimulateRequest
    ): Response<MetaOrganicSimulateResponse>
}
