/*
 * Carries a page and its linked Instagram user, plus optional message and error text.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so keys missing from the JSON stay false or null.
 */
data class MetaOrganicDiscoverIgResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("page_id") val pageId: String? = null,
    @SerializedName("page_name") val pageName: String? = null,
    @SerializedName("ig_user_id") val igUserId: String? = null,
    @SerializedName("ig_username") val igUsername: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null
)
