/*
 * Describes one call that exceeded its threshold; timestamp defaults to wall-clock milliseconds at
 * construction.
 */
package com.example.network

data class LatencyFallbackMetadata(
    val endpoint: String,
    val httpMethod: String,
    val latencyMs: Long,
    val thresholdMs: Long = LatencyInterceptor.DEFAULT_THRESHOLD_MS,
    val isSuccess: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
