/*
 * The floating overlay HUD drawn over other apps: knows whether the cockpit itself is in front and
 * whether the HUD is expanded, so returning to the cockpit collapses it.
 */
package com.example

import android.content.Context
import android.provider.Settings

class OverlayWindowManager private constructor(private val context: Context) {
    var isExpanded = false
        private set

    fun collapseIfExpanded() {
        if (isExpanded) isExpanded = false
    }

    companion object {
        @Volatile
        var isHostAppInForeground = false
            private set

        private var instance: OverlayWindowManager? = null

        fun setHostAppInForeground(inForeground: Boolean) {
            isHostAppInForeground = inForeground
        }

        /** Whether the rider has allowed the HUD to draw over other apps. */
        fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

        fun getInstance(context: Context): OverlayWindowManager = synchronized(this) {
            instance ?: OverlayWindowManager(context.applicationContext).also { instance = it }
        }
    }
}
