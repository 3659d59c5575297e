/*
 * A kitchen on a stacked route and the minutes until its order is ready, as the quantum telemetry
 * lists them.
 */
package com.example

data class KitchenSyncPoint(
    val restaurant: String,
    val readyInMinutes: Int
)
