package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Meta Organic generation request
 */
data class MetaOrganicGenerateRequest(
    @SerializedName("pillar") val pillar: String = "MESCLAGEM_E_LUCRO",
    @SerializedName("channel") val channel: String = "BOTH",
    @SerializedName("media_url") val mediaUrl: String = "",
    @SerializedName("generate_media") val generateMedia: Boolean = false,
    @SerializedName("media_type") val mediaType: String = "image",
    @SerializedName("context_notes") val contextNotes: String = "",
    @SerializedName("auto_publish") val autoPublish: Boolean = false
)
