/*
 * The floating overlay HUD drawn over other apps: knows whether the cockpit itself is in front and
 * whether the HUD is expanded, so returning to the cockpit collapses it. A tactical offer (a lone
 * offer or a merged combo) is shown as one text bubble added through WindowManager; in split-screen
 * mode the bubble sits on the divider between the two apps, and compact mode shrinks it to one line.
 * A stacked order's cancellation verdict is shown as its own bubble, which the rider taps to dismiss
 * the alert.
 */
package com.example

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import java.util.Locale

class OverlayWindowManager private constructor(private val context: Context) {
    var isExpanded = false
        private set
    var isSplitScreenMode = false
        private set
    var isCompactMode = false
        private set
    var dividerY = 0
        private set
    var currentTacticalOffer: FloatingTacticalOffer? = null
        private set

    private var bubble: TextView? = null

    data class FloatingTacticalOffer(
        val appName: String,
        val packageName: String,
        val value: Double,
        val distanceKm: Double,
        val gainPerKm: Double,
        val hasDeviation: Boolean = false,
        val dropoffAddress: String = "",
        val deviationText: String = "",
        val isCombo: Boolean = false,
        val comboRestaurants: String = "",
        val secondaryAppName: String = "",
        val secondaryOfferValue: Double = 0.0,
        val secondaryDeviationMeters: Int = 0,
        val secondaryDeviationMinutes: Double = 0.0
    )

    private var cancellationBubble: TextView? = null

    fun collapseIfExpanded() {
        if (isExpanded) {
            isExpanded = false
            refreshBubble()
        }
    }

    fun showTacticalOffer(offer: FloatingTacticalOffer) {
        currentTacticalOffer = offer
        isExpanded = true
        refreshBubble()
    }

    fun setSplitScreenMode(active: Boolean, dividerY: Int) {
        isSplitScreenMode = active
        this.dividerY = dividerY
        if (!active) isCompactMode = false
        refreshBubble()
    }

    fun enterSplitScreenCompactMode() {
        isSplitScreenMode = true
        isCompactMode = true
        isExpanded = false
        refreshBubble()
    }

    /** The text the bubble shows for the current offer and mode. */
    fun bubbleText(): String {
        val o = currentTacticalOffer ?: return ""
        val head = String.format(Locale.US, "%s%s R$ %.2f • %.1f km • R$ %.2f/km", if (o.isCombo) "💎 " else "", o.appName, o.value, o.distanceKm, o.gainPerKm)
        if (isCompactMode || !isExpanded) return head
        val lines = mutableListOf(head, o.dropoffAddress)
        if (o.isCombo) lines += "${o.comboRestaurants} • ${o.secondaryAppName} R$ ${String.format(Locale.US, "%.2f", o.secondaryOfferValue)} (+${o.secondaryDeviationMeters}m, +${String.format(Locale.US, "%.0f", o.secondaryDeviationMinutes)} min)"
        if (o.hasDeviation) lines += o.deviationText
        return lines.filter { it.isNotBlank() }.joinToString("\n")
    }

    // Views are touched on the main thread only; the engine calls in from its worker threads.
    private fun refreshBubble() {
        Handler(Looper.getMainLooper()).post {
            if (currentTacticalOffer == null || !canDrawOverlays(context)) return@post
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                y = if (isSplitScreenMode) dividerY else 120
            }
            val view = bubble ?: TextView(context).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(0xE60B101D.toInt())
                setPadding(24, 12, 24, 12)
            }
            view.text = bubbleText()
            view.textSize = if (isCompactMode) 11f else 14f
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (bubble == null) {
                windowManager.addView(view, params)
                bubble = view
            } else {
                windowManager.updateViewLayout(view, params)
            }
        }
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
