/*
 * Three traffic levels, each carrying a display label, a Compose Color and an emoji icon for
 * showing it.
 */
package com.example

import androidx.compose.ui.graphics.Color

enum class TrafficCondition(val label: String, val color: Color, val icon: String) {
    LIGHT("Trânsito Livre", Color(0xFF00FF88), "🟢"),
    MODERATE("Trânsito Moderado", Color(0xFFFFC107), "🟡"),
    HEAVY("Trânsito Intenso", Color(0xFFFF4444), "🔴")
}
