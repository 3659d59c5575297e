/*
 * The selected plan is mapped to a backend key and sent with its price and the payer data. The id,
 * status token, display amount, copy-paste code, image and invoice URL are all written before the
 * result is judged. The modal opens only on success with a code; otherwise the error is stored and
 * toasted.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * Solicita ao backend a cobrança Pix recorrente do plano selecionado e
 * preenche os estados do checkout com a resposta.
 */
internal suspend fun generateRecurrentPixCheckout(
    cleanPhone: String,
    cleanCpf: String,
    cleanName: String,
    context: Context,
    isGeneratingPix: MutableState<Boolean>,
    selectedPlan: MutableState<FintechPlanOption>,
    pixTransactionId: MutableState<String>,
    pixStatusToken: MutableState<String>,
    pixFormattedAmount: MutableState<String>,
    pixCopiaEColaCode: MutableState<String>,
    pixEncodedImage: MutableState<String>,
    pixInvoiceUrl: MutableState<String>,
    isCheckoutModalVisible: MutableState<Boolean>,
    payerFormError: MutableState<String?>
) {
    isGeneratingPix.value = true

    // This `when` has no else branch, so adding a FintechPlanOption case stops compilation until
    // it gets a plan key here and a label below.
    val planKey = when (selectedPlan.value) {
        FintechPlanOption.WEEKLY -> "PRO_WEEKLY"
        FintechPlanOption.ANNUAL -> "PRO_ANNUAL"
        FintechPlanOption.MONTHLY -> "PRO_MONTHLY"
    }

    val priceValue = selectedPlan.value.priceValue

    val vpsRes = com.example.JarvisVpsApiClient.requestRecurrentPix(
        planKey = planKey,
        amount = priceValue,
        cleanPhone = cleanPhone,
        cleanCpf = cleanCpf,
        cleanName = cleanName
    )

    isGeneratingPix.value = false

    // Usa o paymentId ou, se vier vazio, o subscriptionId
    pixTransactionId.value = vpsRes.paymentId.ifBlank { vpsRes.subscriptionId }

    // Guarda o statusToken retornado pelo backend
    pixStatusToken.value = vpsRes.statusToken

    // These labels are fixed texts per plan and are not built from priceValue, so a price change
    // needs both places updated.
    pixFormattedAmount.value = when (selectedPlan.value) {
        FintechPlanOption.WEEKLY -> "R$ 25,00 (Semanal)"
        FintechPlanOption.ANNUAL -> "R$ 650,00 (Anual VIP)"
        FintechPlanOption.MONTHLY -> "R$ 99,90 (Mensal)"
    }
    pixCopiaEColaCode.value = vpsRes.pixCopiaECola
    pixEncodedImage.value = vpsRes.encodedImage
    pixInvoiceUrl.value = vpsRes.invoiceUrl

    // A reply that reports success but has a blank copy-paste code still counts as a failure.
    if (vpsRes.success && pixCopiaEColaCode.value.isNotBlank()) {
        payerFormError.value = null
        isCheckoutModalVisible.value = true
    } else {
        payerFormError.value = vpsRes.errorMessage ?: "Servidor de cobrança indisponível no momento."
        Toast.makeText(context, payerFormError.value, Toast.LENGTH_LONG).show()
    }
}
