/*
 * Defines three tabs, each pairing a display label with a Material icon; FINANCE uses an
 * auto-mirrored icon, which flips in right-to-left layouts.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.ui.graphics.vector.ImageVector

enum class StartupTab(val label: String, val icon: ImageVector) {
    COCKPIT("Radar", Icons.Default.Navigation),
    COMBOS("Mesclagens", Icons.Default.AltRoute),
    FINANCE("Finanças", Icons.AutoMirrored.Filled.TrendingUp)
}
