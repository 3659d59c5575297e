/*
 * Immutable snapshot of a user's plan, trial, daily scan quota and feature flags; the defaults
 * describe an inactive free user.
 */
package com.example

data class SubscriptionState(
    val tier: SubscriptionTier = SubscriptionTier.FREE,
    val isActive: Boolean = false,
    val isTrialActive: Boolean = false,
    val trialDaysRemaining: Int = 0,
    val expiryDateFormatted: String = "Sem plano ativo",
    val dailyScansUsed: Int = 0,
    val dailyScansLimit: Int = 3,
    val isVoiceEnabled: Boolean = false,
    val isAutoFilterBadRunsEnabled: Boolean = false,
    val isMultiStackEnabled: Boolean = false,
    val isBlitzVoiceAlertEnabled: Boolean = false,
    val isRecurrentPixActive: Boolean = false,
    val nextBillingCycle: String = "",
    val recurrentAmountFormatted: String = ""
) {
    /**
     * Active plans skip the quota; otherwise 2 used of 3 allows scanning and 3 of 3 blocks it.
     */
    val canScanNewOffers: Boolean
        get() = isActive || dailyScansUsed < dailyScansLimit
}
