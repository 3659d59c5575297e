/*
 * Immutable snapshot of the latency statistics that each update replaces with a copy; the defaults
 * describe the state before any call is recorded.
 */
package com.example.network

data class HostingerLatencyState(
    val lastLatencyMs: Long = 0,
    val averageLatencyMs: Long = 0,
    val isBottleneckActive: Boolean = false,
    val bottleneckCount: Int = 0,
    val totalCallsCount: Int = 0,
    val lastEndpoint: String = "",
    val isFallbackToLocalEngineActive: Boolean = false,
    val statusDescription: String = "Aguardando primeira chamada",
    val lastUpdateTime: Long = System.currentTimeMillis(),
    val latencyHistory: List<Long> = emptyList()
)
