package com.example.network

import com.google.gson.annotations.SerializedName

// Modelos de Requisição do VPS
data class AsaasPaymentItem(
    @SerializedName("id") val id: String,
    @SerializedName("customer") val customerId: String,
    @SerializedName("value") val value: Double = 25.0,
    @SerializedName("billingType") val billingType: String = "PIX",
    @SerializedName("status") val status: String? = null
)
