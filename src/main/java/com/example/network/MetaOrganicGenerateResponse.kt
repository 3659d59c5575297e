package com.example.network

import com.google.gson.annotations.SerializedName

// DTOs untuk engine otomatisasi konten Meta organik (FB Page & IG Business).

data class MetaOrganicGenerateResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("ai_provider") val aiProvider: String = "fallback",
    @SerializedName("fallback_mode") val fallbackMode: Boolean = false,
    @SerializedName("post") val post: MetaOrganicPostModel? = null,
    @SerializedName("publish_result") val publishResult: MetaOrganicPublishResponse? = null
)
