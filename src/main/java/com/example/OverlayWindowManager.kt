/*
 * The floating overlay HUD drawn over other apps: knows whether the cockpit itself is in front and
 * whether the HUD is expanded, so returning to the cockpit collapses it. A stacked order's
 * cancellation verdict is shown as its own bubble, which the rider taps to dismiss the alert.
 */
package com.example

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

class OverlayWindowManager private constructor(private val context: Context) {
    var isExpanded = false
        private set

    private var cancellationBubble: TextView? = null

    fun collapseIfExpanded() {
        if (isExpanded) isExpanded = false
    }

    /** Views are touched on the main thread only; a newer verdict replaces the bubble's text. */
    fun showCancellationAlert(event: StackCancellationEvent) {
        Handler(Looper.getMainLooper()).post {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val bubble = cancellationBubble ?: TextView(context).apply {
                setTextColor(android.graphics.Color.WHITE)
                setPadding(24, 12, 24, 12)
                setOnClickListener {
                    windowManager.removeView(this)
                    cancellationBubble = null
                    StackedOrderCancellationManager.dismissAlert()
                }
                windowManager.addView(this, WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 120 })
                cancellationBubble = this
            }
            bubble.setBackgroundColor(if (event.isViable) 0xE6065F46.toInt() else 0xE67F1D1D.toInt())
            bubble.text = "${event.verdictTitle}\n${event.explanation}\nToque para dispensar"
        }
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
