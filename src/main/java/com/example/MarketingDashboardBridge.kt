/*
 * Forwards chart point clicks from WebView JavaScript to a Kotlin callback with label, profit,
 * distance and rate.
 */
package com.example

import android.webkit.JavascriptInterface

class MarketingDashboardBridge(
    private val onPointSelected: (String, Double, Double, Double) -> Unit
) {
    @JavascriptInterface
    fun onChartPointClick(label: String, profit: Double, km: Double, rate: Double) {
        onPointSelected(label, profit, km, rate)
    }
}
