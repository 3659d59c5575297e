/*
 * Closed set of socket connection states, so a when over them can be exhaustive without an else
 * branch.
 */
package com.example

sealed class SocketConnectionState {
    data object Disconnected : SocketConnectionState()
    data object Connecting : SocketConnectionState()
    /**
     * The timestamp defaults to the wall-clock time when this state object is created.
     */
    data class Connected(val connectedAtMillis: Long = System.currentTimeMillis()) : SocketConnectionState()
    data class Reconnecting(val attempt: Int, val nextRetrySec: Long) : SocketConnectionState()
    data class Error(val message: String) : SocketConnectionState()
}
