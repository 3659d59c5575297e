/*
 * Holds one generated organic post as Gson reads it from JSON. It is nested in the generate
 * response and listed in the posts response, and each JSON key comes from its SerializedName
 * annotation.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key missing from the JSON leaves that field at its default;
 * for example, channel stays BOTH.
 */
data class MetaOrganicPostModel(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("channel") val channel: String = "BOTH",
    @SerializedName("pillar") val pillar: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("caption") val caption: String = "",
    @SerializedName("reels_script") val reelsScript: String = "",
    @SerializedName("muse_video_prompt") val museVideoPrompt: String = "",
    @SerializedName("cta_keyword") val ctaKeyword: String = "MOTO",
    @SerializedName("media_url") val mediaUrl: String = "",
    @SerializedName("media_type") val mediaType: String = "TEXT",
    @SerializedName("status") val status: String = "READY_TO_PUBLISH",
    @SerializedName("fb_post_id") val fbPostId: String = "",
    @SerializedName("ig_media_id") val igMediaId: String = "",
    @SerializedName("ai_provider") val aiProvider: String = "fallback",
    @SerializedName("error_message") val errorMessage: String = ""
)
