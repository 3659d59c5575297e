/*
 * The rider's daily goal tracker: today's tracked earnings and completed deliveries, one tracker per
 * process. This file holds only what the stacked-order cancellation calls (getInstance and
 * rollbackDeliveryEarnings); the goal card's side of the tracker lives with the finance cards.
 */
package com.example

import android.content.Context
import android.util.Log

class DailyGoalTrackerManager private constructor(context: Context) {
    private var earnedToday = 0.0
    private var completedDeliveries = 0

    /**
     * Takes a cancelled delivery's gross value back out of today's earnings (never below zero);
     * isCompleted says the whole delivery is gone, so it no longer counts as completed.
     */
    fun rollbackDeliveryEarnings(grossValueCents: Double, isCompleted: Boolean) = synchronized(this) {
        earnedToday = (earnedToday - grossValueCents).coerceAtLeast(0.0)
        if (isCompleted) completedDeliveries = (completedDeliveries - 1).coerceAtLeast(0)
        Log.i(TAG, "Estorno de R$ $grossValueCents na meta diária (entrega removida: $isCompleted)")
    }

    companion object {
        private const val TAG = "DailyGoalTracker"
        private var instance: DailyGoalTrackerManager? = null

        fun getInstance(context: Context): DailyGoalTrackerManager = synchronized(this) {
            instance ?: DailyGoalTrackerManager(context.applicationContext).also { instance = it }
        }
    }
}
