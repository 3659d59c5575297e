/*
 * Three pass/fail checks returned by the server, each a required Boolean with no default, mapped
 * from Portuguese JSON keys.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class TechnicalValidationResponse(
    @SerializedName("calculo_split_correto") val calculoSplitCorreto: Boolean,
    @SerializedName("payload_asaas_valido") val payloadAsaasValido: Boolean,
    @SerializedName("cobertura_webhooks") val coberturaWebhooks: Boolean
)
