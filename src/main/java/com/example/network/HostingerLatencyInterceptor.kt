/*
 * Reuses LatencyInterceptor with a 500 ms default threshold and no listener by default.
 */
package com.example.network

class HostingerLatencyInterceptor(
    thresholdMs: Long = LatencyInterceptor.DEFAULT_THRESHOLD_MS,
    listener: ImmediateFallbackListener? = null
) : LatencyInterceptor(thresholdMs, listener)
