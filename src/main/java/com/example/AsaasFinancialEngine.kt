/*
 * Holds the fixed price and split amounts for the weekly PIX subscription, checks that the split
 * adds up, builds the JSON body that creates the subscription, and hands license checks to
 * SubscriptionManager. _engineState is exposed read-only as engineState. It starts from the
 * constants, and only lastWebhookProcessed changes, set by verifySubscriptionTokenWithServer after
 * each server check. processWebhookEvent no longer handles events itself; it only starts that
 * check in the background.
 */
package com.example

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

object AsaasFinancialEngine {

    private const val TAG = "AsaasFinancialEngine"

    // ═══════════════════════════════════════════════════════════
    //  CONSTANTES DO SPLIT / ECOSSISTEMA
    // ═══════════════════════════════════════════════════════════

    /** Carteira padrão/geral da Praça/SP */
    const val DEFAULT_GENERAL_WALLET_ID = "wal_general_praca_sp_01"

    /** Valor da assinatura semanal do app (R$ 25,00) */
    const val WEEKLY_SUBSCRIPTION_PRICE = 25.0

    /** Líder de Praça comissão 40% = R$ 10,00 fixo PIX */
    const val LEADER_SPLIT_PERCENTAGE = 40.0
    /**
     * The fixed amounts must stay consistent with the percentages and WEEKLY_SUBSCRIPTION_PRICE:
     * 25.0 × 0.40 = 10.0 and 25.0 × 0.60 = 15.0, which is what validateSplit checks.
     */
    const val LEADER_FIXED_VALUE = 10.0

    /** Master/PJ retém 60% = R$ 15,00 fixo PIX */
    const val MASTER_PJ_PERCENTAGE = 60.0
    const val MASTER_PJ_FIXED_VALUE = 15.0

    /** Cobrança padrão SEMANAL PIX */
    const val BILLING_TYPE = "PIX"
    const val CYCLE_TYPE = "WEEKLY"

    // ═══════════════════════════════════════════════════════════
    //  ESTADOS DE LIGAÇÃO ECONÔMICA (REATIVO)
    // ═══════════════════════════════════════════════════════════

    data class AsaasEngineState(
        val subscriptionPrice: Double,
        val leaderSplitValue: Double,
        val masterPjSplitValue: Double,
        val generalWalletId: String,
        val isSplitValid: Boolean,
        val lastWebhookProcessed: String? = null
    )

    private val _engineState = MutableStateFlow(
        AsaasEngineState(
            subscriptionPrice = WEEKLY_SUBSCRIPTION_PRICE,
            leaderSplitValue = LEADER_FIXED_VALUE,
            masterPjSplitValue = MASTER_PJ_FIXED_VALUE,
            generalWalletId = DEFAULT_GENERAL_WALLET_ID,
            isSplitValid = true
        )
    )
    val engineState: StateFlow<AsaasEngineState> = _engineState.asStateFlow()

    // ═══════════════════════════════════════════════════════════
    //  LOGICA DE VALIDACAO DE DIVISAO (40% + 60% = 100%)
    // ═══════════════════════════════════════════════════════════

    /**
     * Valida se os valores fixos de split em reais correspondem
     * exatamente às proporções configuradas (Líder 40% e Master 60%).
     */
    fun validateSplit(totalPrice: Double = WEEKLY_SUBSCRIPTION_PRICE, leaderValue: Double = LEADER_FIXED_VALUE, masterValue: Double = MASTER_PJ_FIXED_VALUE): Boolean {
        /**
         * All three comparisons allow a 0.001 tolerance for floating-point error. With the
         * defaults, 10 + 15 = 25, 10/25 = 0.4 and 15/25 = 0.6, so the result is true. Leader 12
         * and master 13 still sum to 25 but give a ratio of 0.48 and fail. The 0.4 and 0.6 targets
         * are literals, not read from the percentage constants.
         */
        val sumMatchesTotal = Math.abs((leaderValue + masterValue) - totalPrice) < 0.001
        /**
         * A totalPrice of zero makes these ratios infinite or NaN, so both percentage checks fail
         * and the result is false.
         */
        val leaderRatio = leaderValue / totalPrice
        val masterRatio = masterValue / totalPrice

        val isLeaderPctMatch = Math.abs(leaderRatio - 0.4) < 0.001
        val isMasterPctMatch = Math.abs(masterRatio - 0.6) < 0.001

        return sumMatchesTotal && isLeaderPctMatch && isMasterPctMatch
    }

    /**
     * Gera o payload JSON padrão de assinatura para o serviço Asaas.
     * Seta 'value: 25.00', 'billingType: PIX', 'cycle: WEEKLY'
     * e 'split' fixo em 'fixedValue' para o líder de Praça.
     */
    fun buildAsaasSubscriptionPayload(
        customerAsaasId: String,
        customerName: String,
        generalWalletId: String = _engineState.value.generalWalletId,
        nextDueDate: String
    ): JSONObject {
        // Each call builds a new object. The amounts come from the constants, so only the
        // customer, wallet and due date vary, and nextDueDate is put in as given, with no format
        // check.
        val payload = JSONObject()
        payload.put("customer", customerAsaasId)
        payload.put("billingType", BILLING_TYPE)
        payload.put("value", WEEKLY_SUBSCRIPTION_PRICE)
        payload.put("nextDueDate", nextDueDate)
        payload.put("cycle", CYCLE_TYPE)
        payload.put("description", "Assinatura Semanal JARVIS NEURAL COCKPIT PRO (PIX Recorrente)")

        // split fixo comissão
        val splitArray = JSONArray()
        // The split array holds one entry, the fixed leader amount sent to generalWalletId. By
        // default that wallet id is read from engineState at the moment of the call.
        val leaderSplitItem = JSONObject()
        leaderSplitItem.put("walletId", generalWalletId)
        leaderSplitItem.put("fixedValue", LEADER_FIXED_VALUE)
        leaderSplitItem.put("description", "Comissão Líder de Praça (40%)")
        splitArray.put(leaderSplitItem)

        payload.put("split", splitArray)

        return payload
    }

    /**
     * Validação de token no servidor através do SubscriptionManager.
     */
    suspend fun verifySubscriptionTokenWithServer(
        context: Context?,
        token: String? = null
    ): Boolean {
        // A null or blank token skips setAuthToken, and verification still runs.
        if (!token.isNullOrBlank()) {
            SubscriptionManager.setAuthToken(token)
        }
        val verified = SubscriptionManager.verifySubscriptionWithServer(context)
        // copy keeps the other fields and changes only the status message. Each call overwrites
        // it, so it shows only the latest check.
        _engineState.value = _engineState.value.copy(
            lastWebhookProcessed = if (verified) "HTTPS_TOKEN_VERIFIED: Licença PRO validada pelo servidor" else "HTTPS_TOKEN_REJECTED: Licença inativa ou expirada no servidor"
        )
        return verified
    }

    /**
     * @deprecated Substituído por verificação de token autenticada via HTTPS no servidor.
     */
    @Deprecated("Substituído por verificação de token autenticada via HTTPS no servidor")
    fun processWebhookEvent(
        context: Context,
        eventType: String,
        customerId: String,
        value: Double,
        webhookSecretToken: String? = null
    ): Boolean {
        // eventType, value and webhookSecretToken are ignored.
        Log.w(TAG, "Aviso: processWebhookEvent local foi substituído. Webhooks são recebidos no servidor VPS.")
        Log.i(TAG, "Acionando sincronização de token autenticada via HTTPS para o cliente: $customerId")
        // A new scope is created on every call, and nothing here cancels it. The stored token is
        // checked as it is. The check's result is not returned, so the true below only means
        // that the check was launched.
        CoroutineScope(Dispatchers.IO).launch {
            verifySubscriptionTokenWithServer(context)
        }
        return true
    }
}
