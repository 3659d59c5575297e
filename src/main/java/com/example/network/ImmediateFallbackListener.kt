/*
 * Single-method callback, so Kotlin lambdas convert to it directly.
 */
package com.example.network

/**
 * Interface listener disparada pelo interceptor de latência.
 * Utiliza Fun-Interface (SAM) para suportar expressões lambda concisas em Kotlin.
 */
fun interface ImmediateFallbackListener {
    fun onImmediateFallbackTriggered(metadata: LatencyFallbackMetadata)
}
