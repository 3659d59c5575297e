/*
 * Holds one window's app, on-screen bounds, active (focused) state and latest offer, stamped with its
 * creation time by default.
 */
package com.example

import android.graphics.Rect

data class SplitWindowTelemetry(
    val position: WindowVerticalPosition,
    val packageName: String,
    val appName: String,
    val bounds: Rect,
    val latestOffer: ScreenPoolOffer?,
    val isActive: Boolean,
    val lastUpdateMillis: Long = System.currentTimeMillis()
)
