/*
 * Requests a recurring PIX charge for the selected plan using already cleaned customer data. On
 * success it fills the transaction id, copy-paste code, QR image and invoice URL, and builds the
 * banner text. On failure it sets only checkoutError, leaving earlier payment fields as they were.
 */
package com.example

import androidx.compose.runtime.MutableState

internal suspend fun requestRecurrentPixCharge(
    cleanPhone: String,
    cleanCpf: String,
    cleanName: String,
    isGeneratingPix: MutableState<Boolean>,
    checkoutError: MutableState<String?>,
    selectedPlan: MutableState<ProPlanTier>,
    activeTransactionId: MutableState<String>,
    activePixCode: MutableState<String>,
    activeEncodedQr: MutableState<String>,
    activeInvoiceUrl: MutableState<String>,
    statusBannerText: MutableState<String>
) {
    isGeneratingPix.value = true
    // Clears any earlier error so a retry does not show stale text.
    checkoutError.value = null

    val res = JarvisVpsApiClient.requestRecurrentPix(
        selectedPlan.value.backendPlanKey,
        selectedPlan.value.priceValue,
        cleanPhone,
        cleanCpf,
        cleanName
    )

    isGeneratingPix.value = false
    // A reported success without a PIX code is treated as a failure.
    if (res.success && res.pixCopiaECola.isNotBlank()) {
        // This is the id that checkPixStatusAndActivate later queries; subscriptionId is used when
        // paymentId is blank.
        activeTransactionId.value = res.paymentId.ifBlank { res.subscriptionId }
        activePixCode.value = res.pixCopiaECola
        activeEncodedQr.value = res.encodedImage
        activeInvoiceUrl.value = res.invoiceUrl
        statusBannerText.value = "PIX oficial gerado para ${selectedPlan.value.title} (${selectedPlan.value.priceDisplay}). Pague no app do seu banco."
    } else {
        checkoutError.value = res.errorMessage ?: "Falha ao conectar com o gateway Asaas."
    }
}
