/*
 * Forwards screen actions to a SubscriptionRepository and exposes its license state and event
 * flows unchanged, so observers read data the repository owns. A status refresh runs at
 * construction and again after a weekly subscription succeeds. The two simulate calls send webhook
 * events from viewModelScope, so they are cancelled along with the ViewModel.
 */
package com.example.network

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SubscriptionViewModel(
    application: Application,
    private val repository: SubscriptionRepository = SubscriptionRepository.getInstance(application)
) : AndroidViewModel(application) {

    val licenseState: StateFlow<LicenseStatusState> = repository.licenseState
    val eventFlow: SharedFlow<String> = repository.eventFlow

    init {
        repository.refreshLicenseStatus()
    }

    fun refreshStatus() {
        repository.refreshLicenseStatus()
    }

    fun setCustomerId(customerId: String) {
        repository.updateCustomerId(customerId)
    }

    fun subscribeWeekly(
        leaderWalletId: String = "wal_general_praca_sp_01",
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            val result = repository.createWeeklySubscription(leaderWalletId = leaderWalletId)
            // On success the callback gets true and a message with the created subscription's
            // status before the status is refreshed; on failure it gets false and the localized message, or a generic fallback
            // text.
            result.onSuccess {
                onComplete(true, "Assinatura Semanal (R$ 25,00) criada! Split Líder: R$ 10,00 · Status: ${it.status}")
                refreshStatus()
            }.onFailure { e ->
                onComplete(false, e.localizedMessage ?: "Erro ao criar assinatura")
            }
        }
    }

    fun simulatePaymentReceived() {
        viewModelScope.launch {
            repository.simulateWebhookPayment(eventType = "PAYMENT_RECEIVED")
        }
    }

    fun simulatePaymentOverdue() {
        viewModelScope.launch {
            repository.simulateWebhookPayment(eventType = "PAYMENT_OVERDUE")
        }
    }
}
