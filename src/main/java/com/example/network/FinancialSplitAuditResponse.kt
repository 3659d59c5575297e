/*
 * Maps a financial split audit reply, in which only the technical validation may be null.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin property names differ from the JSON keys, which SerializedName bridges.
 */
data class FinancialSplitAuditResponse(
    @SerializedName("passo_1_status")
    val passo1Status: String,
    @SerializedName("validacao_tecnica")
    val validacaoTecnica: TechnicalValidationResponse?,
    @SerializedName("resumo_fluxo_financeiro")
    val resumoFluxoFinanceiro: String,
    @SerializedName("proxima_acao_recomendada")
    val proximaAcaoRecomendada: String
)
