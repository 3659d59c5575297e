/*
 * Keeps the app's analytics events in memory, newest first, and writes each one to the log. The
 * analytics service itself is not part of the app; this is where its events are recorded.
 */
package com.example

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FirebaseAnalyticsManager {
    private const val TAG = "RadarAnalytics"

    private val _events = MutableStateFlow<List<AnalyticsEvent>>(emptyList())
    val events: StateFlow<List<AnalyticsEvent>> = _events.asStateFlow()

    private fun record(eventName: String, category: AnalyticsCategory, parameters: Map<String, Any>) {
        val event = AnalyticsEvent(eventName = eventName, category = category, parameters = parameters)
        _events.value = listOf(event) + _events.value
        Log.i(TAG, "${category.emoji} ${event.getFormattedTime()} $eventName $parameters")
    }

    fun logScreenView(screenName: String, screenClass: String) =
        record("screen_view", AnalyticsCategory.NAVIGATION, mapOf("screen_name" to screenName, "screen_class" to screenClass))

    fun logPurchaseSuccess(transactionId: String, item: String, value: Double, paymentMethod: String) =
        record("purchase", AnalyticsCategory.CONVERSION, mapOf(
            "transaction_id" to transactionId, "item" to item, "value" to value, "payment_method" to paymentMethod
        ))

    fun logSubscriptionRestored(restoredCount: Int) =
        record("subscription_restored", AnalyticsCategory.RETENTION, mapOf("restored_count" to restoredCount))

    fun logTrialStarted(trialDays: Int, source: String) =
        record("trial_started", AnalyticsCategory.CONVERSION, mapOf("trial_days" to trialDays, "source" to source))
}
