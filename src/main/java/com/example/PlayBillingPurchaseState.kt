/*
 * What PlayBillingManager reports to the plans screen: the state of the last purchase or restore,
 * and the subscription products offered through Google Play (the defaults until the Play Console
 * catalogue answers).
 */
package com.example

sealed class PlayBillingPurchaseState {
    data object Idle : PlayBillingPurchaseState()
    data object Loading : PlayBillingPurchaseState()
    data class Success(val orderId: String, val productId: String, val message: String) : PlayBillingPurchaseState()
    data class Pending(val message: String) : PlayBillingPurchaseState()
    data class Cancelled(val message: String) : PlayBillingPurchaseState()
    data class Error(val message: String) : PlayBillingPurchaseState()
}

data class PlaySubscriptionProduct(
    val productId: String,
    val title: String,
    val description: String,
    val formattedPrice: String,
    val periodLabel: String,
    val trialDays: Int
)
