package com.example

/**
 * Connection states for Play Billing; ordinals follow declaration order.
 */
enum class PlayBillingConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    UNAVAILABLE,
    ERROR
}
