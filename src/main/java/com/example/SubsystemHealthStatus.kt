/*
 * Holds one subsystem's health and recovery count; the timestamp defaults to creation time in
 * epoch milliseconds.
 */
package com.example

data class SubsystemHealthStatus(
    val subsystem: SystemSubsystem,
    val isHealthy: Boolean,
    val recoveredIncidentsCount: Int,
    val lastIncidentDetail: String,
    val lastRecoveryTimestamp: Long = System.currentTimeMillis()
)
