/*
 * The silent SOS's states: idle, counting down to the trigger, an active alert with the position
 * and the background work that carries it, and resolved.
 */
package com.example

sealed class EmergencySosState {
    data object Idle : EmergencySosState()

    data class Countdown(
        val secondsRemaining: Int,
        val triggerTimestampMillis: Long
    ) : EmergencySosState()

    data class Active(
        val timestampMillis: Long,
        val latitude: Double,
        val longitude: Double,
        val speedKmh: Double,
        val mapsUrl: String,
        val workManagerId: String,
        val contactsNotifiedCount: Int,
        val networkDelivered: Boolean
    ) : EmergencySosState()

    data class Resolved(
        val timestampMillis: Long,
        val loggedIncidentId: String
    ) : EmergencySosState()
}
