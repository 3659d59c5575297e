/*
 * Gson body with one required flag, sent under the key active.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class MetaToggleApiRequest(
    @SerializedName("active") val active: Boolean
)
