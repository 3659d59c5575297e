/*
 * Wraps a list of stored posts with a count.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * total is read as its own key, apart from posts.size.
 */
data class MetaOrganicPostsResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("posts") val posts: List<MetaOrganicPostModel> = emptyList()
)
