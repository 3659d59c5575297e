package com.example

/**
 * Relatório completo de saúde e integridade do sistema.
 */
data class FullHealthAuditReport(
    val overallHealthScorePercent: Int,
    val totalAutoRecoveredIncidents: Int,
    val subsystemsStatus: Map<SystemSubsystem, SubsystemHealthStatus>,
    val auditSummary: String,
    val isReadyForLongShift: Boolean,
    val auditTimestamp: Long = System.currentTimeMillis()
)
