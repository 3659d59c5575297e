/*
 * The accessibility service that reads the delivery apps' offers on screen. The system binds it
 * once the rider turns it on in the accessibility settings; while it is connected, the running
 * instance is known to the rest of the app.
 */
package com.example

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class JarvisAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    companion object {
        @Volatile
        private var instance: JarvisAccessibilityService? = null

        fun isServiceRunning(): Boolean = instance != null
    }
}
