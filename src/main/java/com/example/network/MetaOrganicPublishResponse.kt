/*
 * Gives the outcome of publishing one post.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * Unlike the post model, the platform IDs and error are nullable and stay null when absent.
 */
data class MetaOrganicPublishResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("status") val status: String = "",
    @SerializedName("fb_post_id") val fbPostId: String? = null,
    @SerializedName("ig_media_id") val igMediaId: String? = null,
    @SerializedName("error") val error: String? = null
)
