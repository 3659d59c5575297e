/*
 * The six parts of the app that the silent recovery supervisor watches; runSafe counts incidents
 * per entry and the deep checkup reports one status for each.
 */
package com.example

enum class SystemSubsystem {
    ACCESSIBILITY_BINDER,
    FINANCIAL_MATH,
    WEBSOCKET_NETWORK,
    GPS_TELEMETRY,
    TEXT_TO_SPEECH,
    OVERLAY_WINDOW
}
