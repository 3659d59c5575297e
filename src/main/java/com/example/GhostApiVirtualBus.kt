/*
 * The telemetry bus the network status bar reads: the latency of the app's own measured requests,
 * as HostingerLatencyMonitor records them from every call through the latency interceptor.
 */
package com.example

import com.example.network.HostingerLatencyMonitor
import com.example.network.HostingerLatencyState
import kotlinx.coroutines.flow.StateFlow

object GhostApiVirtualBus {
    val telemetry: StateFlow<HostingerLatencyState> get() = HostingerLatencyMonitor.latencyState
}
