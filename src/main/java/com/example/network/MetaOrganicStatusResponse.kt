/*
 * Status snapshot decoded by Gson: connection and configuration flags, identifiers, the AI
 * provider and post, trigger and interaction counts. Every parameter has a default, so Kotlin
 * emits a no-argument constructor and keys missing from the JSON keep those defaults.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaOrganicStatusResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("facebook_connected") val facebookConnected: Boolean = false,
    @SerializedName("instagram_connected") val instagramConnected: Boolean = false,
    @SerializedName("webhook_configured") val webhookConfigured: Boolean = false,
    @SerializedName("app_secret_configured") val appSecretConfigured: Boolean = false,
    @SerializedName("auto_publish_enabled") val autoPublishEnabled: Boolean = false,
    @SerializedName("page_id") val pageId: String = "",
    @SerializedName("ig_user_id") val igUserId: String = "",
    @SerializedName("webhook_callback_url") val webhookCallbackUrl: String = "",
    @SerializedName("ai_provider") val aiProvider: String = "fallback",
    @SerializedName("ai_configured") val aiConfigured: Boolean = false,
    @SerializedName("total_posts") val totalPosts: Int = 0,
    @SerializedName("published_posts") val publishedPosts: Int = 0,
    @SerializedName("queued_posts") val queuedPosts: Int = 0,
    @SerializedName("active_triggers") val activeTriggers: Int = 0,
    @SerializedName("total_interactions") val totalInteractions: Int = 0
)
