/*
 * Webhook body that names an event, with an optional payment item.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AsaasWebhookPayload(
    @SerializedName("event") val event: String,
    @SerializedName("payment") val payment: AsaasPaymentItem? = null
)
