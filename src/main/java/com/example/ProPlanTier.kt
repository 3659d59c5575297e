/*
 * The paid plans as the Pix helpers over ProPlanTier name them (semanal, mensal, anual), each tied
 * to its SubscriptionTier for the title, price and the plan key the backend knows.
 */
package com.example

enum class ProPlanTier(val tier: SubscriptionTier) {
    SEMANAL(SubscriptionTier.PRO_WEEKLY),
    MENSAL(SubscriptionTier.PRO_MONTHLY),
    ANUAL(SubscriptionTier.PRO_ANNUAL);

    val backendPlanKey: String get() = tier.name
    val title: String get() = tier.title
    val priceValue: Double get() = tier.priceValue
    val priceDisplay: String get() = "${tier.priceFormatted}${tier.billingCycle}"
}
