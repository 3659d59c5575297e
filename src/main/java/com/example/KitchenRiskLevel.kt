/*
 * Four restaurant counter-wait risk bands, mildest first, that the kitchen-wait analyses assign
 * and the offer and merge verdicts check.
 */
package com.example

enum class KitchenRiskLevel {
    MINIMAL_QUICK_GRAB,
    ACCEPTABLE_NORMAL,
    HIGH_DELAY_RISK,
    CRITICAL_COLD_FOOD
}
