/*
 * One line of the diagnostics panel's log: which service and action was tried, the endpoint, the
 * status it answered, how long it took and the details; addLog puts the newest entry first.
 */
package com.example

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class DiagnosticLogEntry(
    val service: String,
    val action: String,
    val endpoint: String,
    val status: String,
    val latencyMs: Long,
    val isSuccess: Boolean,
    val details: String,
    val timeFormatted: String = SimpleDateFormat("HH:mm:ss", Locale("pt", "BR")).format(Date())
)

/** Keeps the 30 newest entries. */
fun addLog(
    logs: SnapshotStateList<DiagnosticLogEntry>,
    service: String,
    action: String,
    endpoint: String,
    status: String,
    latencyMs: Long,
    isSuccess: Boolean,
    details: String
) {
    logs.add(0, DiagnosticLogEntry(service, action, endpoint, status, latencyMs, isSuccess, details))
    if (logs.size > 30) logs.removeRange(30, logs.size)
}
